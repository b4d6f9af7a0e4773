package org.veldevel.android.subscription

/** A chain that can be invoiced, with the rate used to convert. */
data class PayMethod(
    val chain: String,
    val name: String,
    val sangPerUnit: String,
    val minSang: Long?,
    val maxSang: Long?,
)
