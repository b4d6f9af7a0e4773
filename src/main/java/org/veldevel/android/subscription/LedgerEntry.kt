/*
 * Immutable value record of one ledger change: delta, balance, reason and creation time.
 */
package org.veldevel.android.subscription

data class LedgerEntry(
    val delta: Long,
    val balance: Long,
    val reason: String,
    val createdAt: Long,
)
