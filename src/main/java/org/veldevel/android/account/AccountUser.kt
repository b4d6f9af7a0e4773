/*
 * Holds an account's profile and usage figures, and derives from them whether it may connect and,
 * if not, which access issue applies.
 */
package org.veldevel.android.account

data class AccountUser(
    val id: String,
    val username: String,
    val nickname: String,
    val sang: Long,
    val quota: Long,
    val used: Long,
    val expiresAt: Long,
    val email: String = "",
    val autoRenew: Boolean = false,
    val planId: String = "",
    val seats: Int? = null
) {
    /**
     * expiresAt is compared as Unix time in seconds.
     */
    val eligible: Boolean get() = quota > used && expiresAt > System.currentTimeMillis() / 1000

    internal val accessIssue: AccountAccessIssue
        get() = when {
            // Expiry is checked before quota, and a zero quota falls through to PLAN_REQUIRED.
            expiresAt <= System.currentTimeMillis() / 1000 -> AccountAccessIssue.EXPIRED
            quota > 0 && used >= quota -> AccountAccessIssue.QUOTA_EXHAUSTED
            else -> AccountAccessIssue.PLAN_REQUIRED
        }
}
