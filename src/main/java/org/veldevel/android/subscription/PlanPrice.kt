/*
 * Price for one plan term; Plan.price ignores entries whose sang isn't positive.
 */
package org.veldevel.android.subscription

data class PlanPrice(
    val months: Int,
    val sang: Long,
    val discountPct: Double,
)
