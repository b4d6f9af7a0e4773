/*
 * A content-type function that ignores its argument and always returns null.
 */
package org.veldevel.android

val WalletNullContentTypeC: (Any?) -> Nothing? = { null }
