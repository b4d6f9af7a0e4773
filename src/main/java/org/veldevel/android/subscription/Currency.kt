/*
 * Describes a currency, which is priced only when a per-unit sang rate exists.
 */
package org.veldevel.android.subscription

data class Currency(val code: String, val kind: String, val name: String, val sangPerUnit: String?) {
    /**
     * Only null counts as unpriced; an empty rate string still counts as priced.
     */
    val priced: Boolean get() = sangPerUnit != null
}
