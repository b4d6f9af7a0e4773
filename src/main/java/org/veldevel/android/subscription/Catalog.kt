package org.veldevel.android.subscription

data class Catalog(val plans: List<Plan>, val custom: CustomOffer?) {

    /** Best real discount for [months], floored to a whole percent; 0 when none. */
    fun bestDiscountPct(months: Int): Int {
        val candidates = plans.mapNotNull {
            // Each plan contributes only its first price for this period, and only when that price
            // is above zero.
            it.prices.firstOrNull { p -> p.months == months && p.sang > 0 }?.discountPct
        } + listOfNotNull(custom?.discountsPct?.get(months))
        // The maximum is taken before conversion, and no candidates yields 0.
        return candidates.maxOrNull()?.let(::pctFloor) ?: 0
    }

    /** Periods offered by any plan (or the custom offer), shortest first. */
    val periods: List<Int> get() = (
        plans.flatMap { p -> p.prices.filter { it.sang > 0 }.map { it.months } } +
            (custom?.months ?: emptyList())
    ).distinct().sorted()
}
