/*
 * Holds one connection record: app package, destination and optional domain.
 */
package org.veldevel.policy

data class Flow(val packageName: String, val destination: String, val domain: String? = null)
