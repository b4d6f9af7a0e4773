/*
 * Four tabs, each holding the string resource id of its title.
 */
package org.veldevel.android

internal enum class Tab(
    val title: Int,
) {
    HOME(R.string.home),
    SERVERS(R.string.servers),
    ACCOUNT(R.string.account),
    SETTINGS(R.string.settings),
}
