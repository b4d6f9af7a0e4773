/*
 * Returns contentType of the item at an index; out-of-range indices throw.
 */
package org.veldevel.android

class WalletItemContentTypeLookupA(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
