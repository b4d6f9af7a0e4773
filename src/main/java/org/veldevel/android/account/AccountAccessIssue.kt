package org.veldevel.android.account

/** Why account access requires user action. */
internal enum class AccountAccessIssue { EXPIRED, QUOTA_EXHAUSTED, PLAN_REQUIRED }
