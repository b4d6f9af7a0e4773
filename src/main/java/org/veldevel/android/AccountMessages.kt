/*
 * Picks the string resource that describes an account user's access issue.
 */
package org.veldevel.android

import androidx.annotation.StringRes
import org.veldevel.android.account.AccountAccessIssue
import org.veldevel.android.account.AccountUser

@StringRes
fun AccountUser.accessErrorResource(): Int = when (accessIssue) {
    AccountAccessIssue.EXPIRED -> R.string.plan_expired
    AccountAccessIssue.QUOTA_EXHAUSTED -> R.string.quota_exhausted
    AccountAccessIssue.PLAN_REQUIRED -> R.string.account_plan_required
}
