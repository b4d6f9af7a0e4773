/*
 * Holds a domain string together with a Route.
 */
package org.veldevel.policy

data class DomainRule(val domain: String, val route: Route)
