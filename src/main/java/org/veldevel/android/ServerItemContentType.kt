/*
 * Turns a content-type function that takes a node into one that takes an index, by looking up the
 * node in items.
 */
package org.veldevel.android

import org.veldevel.android.account.ServerNode

internal class ServerItemContentType(
    private val contentType: (ServerNode) -> Any?,
    private val items: List<ServerNode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
