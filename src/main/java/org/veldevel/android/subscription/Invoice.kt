package org.veldevel.android.subscription

/** A payment address a user can send some cryptocurrency to, to credit SŌNG. */
data class Invoice(
    val id: String,
    val chain: String,
    val sangAmount: Long,
    val amount: String,
    val sangPerUnit: String,
    val address: String,
    /** "pending" | "confirmed" | "expired" | "flagged". */
    val status: String,
    val createdAt: Long,
    val expiresAt: Long,
    val txid: String?,
    val receivedAmount: String?,
    val creditedSang: Long?,
    val seenConfirmations: Int?,
    val requiredConfirmations: Int?,
    val uri: String?,
) {
    /**
     * Narrower than open: an expired invoice is open but not pending.
     */
    val pending: Boolean get() = status == "pending"

    /** `true` for a pending invoice or one that has expired. */
    val open: Boolean get() = status == "pending" || status == "expired"

    /**
     * Only confirmed counts as paid; a flagged invoice is neither paid nor open.
     */
    val paid: Boolean get() = status == "confirmed"

    /** Flagged for review. */
    val needsReview: Boolean get() = status == "flagged"
}
