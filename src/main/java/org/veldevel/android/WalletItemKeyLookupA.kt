/*
 * Returns key of the item at an index, which must be valid.
 */
package org.veldevel.android

class WalletItemKeyLookupA(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
