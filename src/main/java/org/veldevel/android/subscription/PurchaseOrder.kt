package org.veldevel.android.subscription

/**
 * One subscription purchase.
 */
data class PurchaseOrder(
    /** Catalog plan `id`. */
    val planId: String,
    val months: Int,
    val autoRenew: Boolean,
    val key: String,
    val gb: Int = 0,
    val seats: Int = 0,
    val totalSang: Long = 0,
    val title: String = "",
)
