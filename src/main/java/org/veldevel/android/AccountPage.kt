package org.veldevel.android

/**
 * Private to this file, so no other file can name these pages.
 */
private enum class AccountPage { HOME, PLANS, WALLET, INVOICE, REDEEM }
