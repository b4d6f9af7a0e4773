package org.veldevel.android.subscription

/** A subscription plan. */
data class Plan(
    val id: String,
    val name: String,
    val quotaBytes: Long,
    val seats: Int?,
    val prices: List<PlanPrice>,
) {
    /** The price for a term, or `null` if the plan doesn't offer it. */
    fun price(months: Int): PlanPrice? = prices.firstOrNull { it.months == months && it.sang > 0 }
}
