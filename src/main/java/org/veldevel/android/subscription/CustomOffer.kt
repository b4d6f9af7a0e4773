package org.veldevel.android.subscription

/** The custom offer's options and pricing. */
data class CustomOffer(
    val minGb: Int,
    val maxGb: Int,
    val stepGb: Int,
    val minSeats: Int,
    val maxSeats: Int,
    val includedSeats: Int,
    val months: List<Int>,
    val discountsPct: Map<Int, Double>,
    val sangPerStep: Long,
    val cheapUpToGb: Int,
    val sangPerStepAfter: Long,
    val sangPerExtraSeat: Long,
) {
    /**
     * For example, minGb 10, stepGb 5, maxGb 22 gives 10, 15, 20.
     */
    val gbOptions: List<Int> get() = generateSequence(minGb) { it + stepGb }.takeWhile { it <= maxGb }.toList()
    val seatOptions: List<Int> get() = (minSeats..maxSeats).toList()

    /** Clamps [value] into range and rounds it down to a step. */
    fun clampGb(value: Int): Int {
        // The upper bound is the last option, not maxGb, so the result always lands on an offered
        // size.
        val snapped = value.coerceIn(minGb, gbOptions.last())
        // For example, with minGb 10 and stepGb 5, an input of 18 becomes 15.
        return minGb + (snapped - minGb) / stepGb * stepGb
    }

    fun clampSeats(value: Int): Int = value.coerceIn(minSeats, maxSeats)
}
