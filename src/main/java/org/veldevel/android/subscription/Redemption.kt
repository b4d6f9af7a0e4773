package org.veldevel.android.subscription

/**
 * One redemption: either a [sang] amount, or a [planName] for a number of [months].
 * [isPlan] is true when the redemption granted a plan.
 */
data class Redemption(
    val sang: Long = 0,
    val planName: String = "",
    val months: Int = 0,
) {
    /**
     * Zero or negative months means a sang amount, not a plan.
     */
    val isPlan: Boolean get() = months > 0
}
