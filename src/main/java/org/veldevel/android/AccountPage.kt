package org.veldevel.android

/**
 * The pages of AccountFlow.
 */
internal enum class AccountPage { HOME, PLANS, WALLET, INVOICE, REDEEM }
