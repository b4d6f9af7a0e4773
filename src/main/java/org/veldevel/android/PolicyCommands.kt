/*
 * Declares the write operations for domain, app, IP, default-route and content-filter policy.
 * Adding calls take raw user text, sometimes with a Route, and removals take either the stored
 * rule object or a domain string.
 */
package org.veldevel.android

import org.veldevel.policy.ContentFilter
import org.veldevel.policy.DomainRule
import org.veldevel.policy.IpRule
import org.veldevel.policy.Route

// The policy-write commands the UI issues; implementations perform the writes.
interface PolicyCommands {
    fun addDomain(raw: String)
    fun addDomainRule(raw: String, route: Route)
    fun removeDomainRule(rule: DomainRule)
    fun allowDomain(raw: String)
    fun removeAllowedDomain(domain: String)
    fun appRule(packageName: String, route: Route, sensitive: Boolean)
    fun defaultRoute(route: Route)
    fun removeDomain(domain: String)
    fun addIp(raw: String, route: Route)
    fun removeIp(rule: IpRule)
    fun contentFilter(filter: ContentFilter, enabled: Boolean)
}
