package org.veldevel.android.subscription

/**
 * A price quote for a storage size, seat count and term.
 */
data class Quote(
    val quotaGb: Int,
    val seats: Int,
    val months: Int,
    val storageSang: Long,
    val extraSeats: Int,
    val seatSang: Long,
    val monthlySang: Long,
    val subtotalSang: Long,
    /** Percent. */
    val discountPct: Double,
    val discountSang: Long,
    val totalSang: Long,
    val totalQuotaGb: Int,
)
