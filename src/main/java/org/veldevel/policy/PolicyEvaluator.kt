package org.veldevel.policy

/**
 * Pure decision function: (policy, flow, tunnelHealthy) -> route. NEVER touches a socket; the
 * caller tells it whether the tunnel is up. Precedence, highest first:
 *   1. per-app BLOCK  2. per-IP BLOCK  3. domain BLOCK / filter-list match
 *   4. tunnel down -> anything going to Proxy becomes Block (the kill switch)
 *   5. per-domain rule, then per-IP rule, then per-app rule, then default
 */
object PolicyEvaluator {

    fun decide(
        policy: Policy,
        flow: Flow,
        tunnelHealthy: Boolean,
        /** Domains in the enabled filter lists. */
        filterDomains: Set<String> = emptySet(),
    ): Route {
        val appRules = policy.apps.filter { it.packageName == flow.packageName }
        val ipRules = policy.ips.filter { it.cidr.contains(flow.destination) }

        if (appRules.any { it.route == Route.BLOCK }) return Route.BLOCK
        if (ipRules.any { it.route == Route.BLOCK }) return Route.BLOCK

        // 3. Domain matching. SNI is raw from the wire and rules may be stored in any case, so
        //    match case-insensitively before comparing parts.
        val host = flow.domain?.lowercase()
        val domainRules = policy.domainRules.filter { rule ->
            val domain = rule.domain.lowercase()
            host == domain || (host != null && host.endsWith(".$domain"))
        }
        if (domainRules.any { it.route == Route.BLOCK }) return Route.BLOCK

        // True when the host is one of the domains in the set or a subdomain of one.
        fun matches(host: String?, set: Set<String>): Boolean {
            if (host == null) return false
            return set.any { d -> val x = d.lowercase(); host == x || host.endsWith(".$x") }
        }

        // Manual blocklist.
        if (matches(host, policy.blockedDomains)) return Route.BLOCK
        // Content filters: when any list is on, a domain in one of those lists is blocked unless
        // explicitly allowed.
        if (policy.enabledFilters().isNotEmpty() &&
            matches(host, filterDomains) && !matches(host, policy.allowedDomains)
        ) return Route.BLOCK

        // Fail closed: with the tunnel down, traffic of sensitive apps is blocked.
        if (!tunnelHealthy && appRules.any { it.sensitive }) return Route.BLOCK
        // 5. Per-domain (longest match), then per-IP (longest prefix), then per-app, then default.
        val domainRule = domainRules.maxByOrNull { it.domain.length }
        val resolved = domainRule?.route
            ?: ipRules.maxByOrNull { it.cidr.prefix }?.route
            ?: appRules.firstOrNull()?.route
            ?: policy.defaultRoute
        // 4. KILL SWITCH: no healthy tunnel means Proxy can't happen. Direct is still allowed.
        if (!tunnelHealthy && resolved == Route.PROXY) return Route.BLOCK
        return resolved
    }
}
