/*
 * Turns a key function that takes a node into one that takes an index; an index outside items
 * throws.
 */
package org.veldevel.android

import org.veldevel.android.account.ServerNode

internal class ServerItemKey(
    private val key: (ServerNode) -> Any,
    private val items: List<ServerNode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
