/*
 * A function object that ignores its argument and always returns null.
 */
package org.veldevel.android

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
