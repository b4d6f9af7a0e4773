/*
 * Builds the routing engine's JSON configuration string from a proxy profile, a user policy and
 * the uids of installed apps. create assembles the route rules, the DNS rules, a
 * VLESS-over-WebSocket outbound, a tun inbound, a local SOCKS probe inbound and optional remote
 * rule sets. The private helpers supply the reject, route and filter-match objects. Rule arrays
 * are matched in the order they are appended, so the sequence of put calls inside create decides
 * which rule wins. The IPV4 and IPV6 constants fill the tun address with /30 and /126 prefixes,
 * and PROBE_PORT sets the probe listener port.
 */
package org.veldevel.policy

import org.json.JSONArray
import org.json.JSONObject

object EngineConfig {
    const val IPV4 = "172.19.0.1"

    const val IPV6 = "fd42:7361:6e67::1"

    const val DNS4 = "172.19.0.2"

    const val DNS6 = "fd42:7361:6e67::2"

    const val PROBE_PORT = 10809

    fun create(
        profile: VlessProfile,
        policy: Policy,
        packageUids: Map<String, Int>,
        healthy: Boolean,
        probePassword: String,
        adBlockPath: String? = null,
        contentPaths: Map<String, String> = emptyMap(),
    ): String {
        // Both checks throw IllegalArgumentException, so a short probe password or an empty uid
        // map stops the build before any JSON is produced.
        require(probePassword.length >= 32)
        require(packageUids.isNotEmpty())

        // The "ads" entry is added only when ad blocking is on and a path was given. On a
        // duplicate "ads" key the adBlockPath entry wins, because the right-hand map of +
        // overrides the left.
        val paths = contentPaths + buildMap {
            if (policy.adBlocking && adBlockPath != null) put("ads", adBlockPath)
        }
        // Enabled filters whose key has no local path are dropped, so every active filter has an
        // entry for paths.getValue in the rule_set block.
        val activeFilters = policy.enabledFilters().filter { it.key in paths }

        // Appends the rules used only when the engine is healthy, in first-match order: uid and
        // CIDR blocks, sniffing, domain blocks, DNS hijack, domain routes, CIDR routes, per-app
        // routes and finally the default route.
        fun JSONArray.commonRules(): JSONArray {
            // Per uid, BLOCK wins over PROXY, which wins over DIRECT.
            val policyRoutes = LinkedHashMap<Int, Route>()
            // Rules whose package is missing from packageUids group under a null key and are
            // filtered out, so they produce no rule. For example, one app with both a PROXY rule
            // and a BLOCK rule for uid 10123 ends up as BLOCK.
            for ((uid, appRules) in policy.apps.groupBy { rule -> packageUids[rule.packageName] }
                .filterKeys { it != null }) {
                policyRoutes[uid!!] = when {
                    appRules.any { rule -> rule.route == Route.BLOCK } -> Route.BLOCK
                    appRules.any { rule -> rule.route == Route.PROXY } -> Route.PROXY
                    else -> Route.DIRECT
                }
            }
            val blockedUids = policyRoutes.filterValues { it == Route.BLOCK }.keys
            if (blockedUids.isNotEmpty()) {
                put(reject().put("user_id", JSONArray(blockedUids.toList())))
            }
            val blockedCidrs = policy.ips.filter { it.route == Route.BLOCK }
            if (blockedCidrs.isNotEmpty()) {
                put(
                    reject().put(
                        "ip_cidr",
                        jsonArray(blockedCidrs.map { it.cidr.toString() })
                    )
                )
            }
            // Sniffing is placed before the domain_suffix rules that rely on a sniffed domain. The
            // uid and CIDR blocks above it need no domain.
            put(JSONObject().put("action", "sniff").put("timeout", "300ms"))
            for (rule in policy.domainRules.filter { it.route == Route.BLOCK }) {
                put(reject().put("domain_suffix", jsonArray(listOf(rule.domain))))
            }
            if (policy.blockedDomains.isNotEmpty()) {
                put(reject().put("domain_suffix", jsonArray(policy.blockedDomains.sorted())))
            }
            if (activeFilters.isNotEmpty()) {
                put(filterMatch(activeFilters, policy).put("action", "reject").put("method", "drop"))
            }
            // DNS traffic, recognised either by protocol or by port 53, is taken by the engine
            // before any domain or CIDR route can send it elsewhere.
            put(JSONObject().put("action", "hijack-dns").put("protocol", "dns"))
            put(JSONObject().put("action", "hijack-dns").put("port", 53))
            // Longest domain first, so under first-match evaluation a rule for a.example.com wins
            // over one for example.com.
            for (rule in policy.domainRules.filter { it.route != Route.BLOCK }
                .sortedByDescending { it.domain.length }) {
                put(route(rule.route).put("domain_suffix", jsonArray(listOf(rule.domain))))
            }
            // Higher prefix length first, so the narrowest CIDR matches first; for example, a /24
            // route comes before a /8 route that covers it.
            for (rule in policy.ips.filter { it.route != Route.BLOCK }
                .sortedByDescending { it.cidr.prefix }) {
                put(route(rule.route).put("ip_cidr", jsonArray(listOf(rule.cidr.toString()))))
            }
            // Per-app routes come after the destination routes, so domain and CIDR rules override
            // an app's route.
            for ((uid, _) in policyRoutes.filterValues { it != Route.BLOCK }) {
                put(route(policyRoutes[uid]!!).put("user_id", JSONArray(listOf(uid))))
            }
            // Catch-all rule; a BLOCK default becomes a drop reject through route().
            put(route(policy.defaultRoute))
            return this
        }

        val routeRules = JSONArray().apply {
            // The probe inbound always goes through the proxy and sits first, so probing still
            // reaches the proxy when every other connection is rejected.
            put(route(Route.PROXY).put("inbound", jsonArray(listOf("probe"))))
            // When unhealthy, every other connection is dropped. When healthy, the inverted rule
            // drops traffic from uids outside packageUids before the policy rules apply.
            if (!healthy) put(reject())
            else {
                put(
                    reject().put("user_id", jsonArray(packageUids.values.distinct().sorted()))
                        .put("invert", true)
                )
                commonRules()
            }
        }

        val proxyTls = JSONObject()
            .put("enabled", true).put("server_name", profile.serverName).put("insecure", false)
            .put("alpn", jsonArray(profile.alpn))
        // uTLS is configured only when the profile names a fingerprint.
        profile.fingerprint?.let {
            proxyTls.put("utls", JSONObject().put("enabled", true).put("fingerprint", it))
        }
        // The proxy server's hostname is resolved by the bootstrap resolver, which carries no
        // proxy detour.
        val proxy = JSONObject()
            .put("type", "vless").put("tag", "proxy").put("server", profile.server)
            .put("server_port", profile.port).put("uuid", profile.uuid.toString())
            .put("tls", proxyTls).put("connect_timeout", "8s")
            .put(
                "domain_resolver",
                JSONObject().put("server", "bootstrap").put("strategy", "prefer_ipv4")
            )
            .put(
                "transport",
                JSONObject().put("type", "ws").put("path", profile.websocketPath)
                    .put("headers", JSONObject().put("Host", profile.websocketHost))
            )

        // Blocked names are rejected at lookup as well as at routing, and SafeSearch rules are
        // added before the per-domain server choice. In that choice DIRECT domains resolve through
        // the local server and PROXY domains through the remote one.
        val dnsRules = JSONArray().apply {
            for (rule in policy.domainRules.filter { it.route == Route.BLOCK }) {
                put(JSONObject().put("domain_suffix", jsonArray(listOf(rule.domain))).put("action", "reject"))
            }
            if (policy.blockedDomains.isNotEmpty()) {
                put(
                    JSONObject()
                        .put("domain_suffix", jsonArray(policy.blockedDomains.sorted()))
                        .put("action", "reject")
                )
            }
            if (activeFilters.isNotEmpty()) {
                put(filterMatch(activeFilters, policy).put("action", "reject"))
            }
            if (policy.filterEnabled(ContentFilter.SAFE_SEARCH)) SafeSearch.addDnsRules(this)
            for (rule in policy.domainRules.filter { it.route != Route.BLOCK }
                .sortedByDescending { it.domain.length }) {
                put(
                    JSONObject()
                        .put("domain_suffix", jsonArray(listOf(rule.domain)))
                        .put("action", "route")
                        .put("server", if (rule.route == Route.DIRECT) "local" else "remote")
                )
            }
        }

        val route = JSONObject()
            .put("auto_detect_interface", true).put("find_process", true)
            .put("rules", routeRules)
            .put("default_domain_resolver", JSONObject().put("server", "remote"))
        // Each active filter becomes a remote binary rule set fetched daily through the proxy
        // outbound. It is seeded from its local file in paths, so matching works before the first
        // download.
        if (activeFilters.isNotEmpty()) {
            route.put(
                "rule_set",
                jsonArray(activeFilters.map { filter ->
                    JSONObject().put("type", "remote").put("tag", filter.key)
                        .put("format", "binary")
                        .put(
                            "url",
                            "https://203.0.113.10/api/v1/content/rules/${filter.key}"
                        )
                        .put("initial_path", paths.getValue(filter.key))
                        .put("update_interval", "1d")
                        .put(
                            "http_client", JSONObject()
                                .put("engine", "go")
                                .put("version", 1)
                                .put("detour", "proxy")
                                .put("connect_timeout", "10s")
                                .put(
                                    "tls", JSONObject()
                                        .put("enabled", true)
                                        .put("min_version", "1.3")
                                        .put(
                                            "curve_preferences",
                                            jsonArray(listOf("X25519MLKEM768"))
                                        )
                                )
                        )
                })
            )
        }

        // The SafeSearch DNS server is appended only when that filter is enabled, matching the
        // SafeSearch rules added to dnsRules. Queries that match no rule go to the remote resolver
        // through final.
        val config = JSONObject()
            .put("log", JSONObject().put("disabled", true))
            .put(
                "dns",
                JSONObject()
                    .put(
                        "servers",
                        jsonArray(
                            listOf(
                                resolver("bootstrap", "direct"),
                                resolver("remote", "proxy"),
                                JSONObject().put("type", "local").put("tag", "local")
                            ) + if (policy.filterEnabled(ContentFilter.SAFE_SEARCH))
                                listOf(SafeSearch.server()) else emptyList<JSONObject>()
                        )
                    )
                    .put("rules", dnsRules).put("final", "remote")
                    .put("reverse_mapping", true).put("strategy", "prefer_ipv4")
            )
            .put(
                "inbounds",
                jsonArray(
                    listOf(
                        JSONObject()
                            .put("type", "tun").put("tag", "tun").put("mtu", 1500)
                            .put("address", jsonArray(listOf("$IPV4/30", "$IPV6/126")))
                            .put("auto_route", true).put("strict_route", true)
                            .put("route_address", jsonArray(listOf("0.0.0.0/0", "::/0")))
                            .put("stack", "gvisor").put("dns_mode", "disabled"),
                        JSONObject()
                            .put("type", "socks").put("tag", "probe").put("listen", "127.0.0.1")
                            .put("listen_port", PROBE_PORT)
                            .put(
                                "users",
                                jsonArray(listOf(
                                    JSONObject().put("username", "probe")
                                        .put("password", probePassword)
                                ))
                            )
                    )
                )
            )
            .put(
                "outbounds",
                jsonArray(listOf(proxy, JSONObject().put("type", "direct").put("tag", "direct")))
            )
            .put("route", route)
        // The cache file is enabled only when remote rule sets exist.
        if (activeFilters.isNotEmpty()) {
            config.put(
                "experimental",
                JSONObject().put(
                    "cache_file",
                    JSONObject().put("enabled", true).put("cache_id", "content-v2")
                )
            )
        }

        return config.toString()
    }

    private fun jsonArray(values: Collection<*>): JSONArray = JSONArray(values)

    /**
     * Builds a DNS-over-HTTPS resolver. A detour key is written only for "proxy", so any other
     * detour argument yields a resolver with no detour key.
     */
    private fun resolver(tag: String, detour: String) = JSONObject()
        .put("type", "https").put("tag", tag)
        .put("server", "1.1.1.1").put("server_port", 443).put("path", "/dns-query")
        .put("tls", JSONObject().put("enabled", true).put("server_name", "cloudflare-dns.com"))
        .apply { if (detour == "proxy") put("detour", detour) }

    /**
     * BLOCK maps to a drop reject, PROXY to the proxy outbound, and any other route to direct.
     */
    private fun route(route: Route): JSONObject = if (route == Route.BLOCK) reject()
    else JSONObject().put("action", "route").put("outbound", if (route == Route.PROXY) "proxy" else "direct")

    private fun reject(): JSONObject = JSONObject().put("action", "reject").put("method", "drop")

    /**
     * With no allowed domains, the bare rule_set match is returned. Otherwise a logical AND with
     * an inverted domain_suffix exempts the allowed domains; for example, allowedDomains
     * [example.com] lets example.com through even when a filter lists it.
     */
    private fun filterMatch(activeFilters: List<ContentFilter>, policy: Policy): JSONObject {
        val ruleSet = JSONObject().put("rule_set", jsonArray(activeFilters.map { it.key }))
        if (policy.allowedDomains.isEmpty()) return ruleSet
        return JSONObject().put("type", "logical").put("mode", "and").put(
            "rules",
            jsonArray(listOf(
                ruleSet,
                JSONObject()
                    .put("domain_suffix", jsonArray(policy.allowedDomains.sorted()))
                    .put("invert", true)
            ))
        )
    }
}
