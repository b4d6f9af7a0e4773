package org.veldevel.policy

/**
 * A routing rule pinned to one application.
 */
data class AppRule(
    val packageName: String,
    val route: Route,
    val sensitive: Boolean = false,
)
