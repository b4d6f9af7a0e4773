/*
 * Builds engine configs through EngineConfig.create from one fixed profile, password and uid map,
 * parses each back with org.json, and asserts the order and shape of the route rules, DNS rules,
 * rule sets and DNS servers that given policies produce. The last test feeds a TrafficMeter
 * scripted counter readings with timestamps, then checks its totals, per-second rates and sample
 * window.
 */
package org.veldevel.policy

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules EngineConfig and TrafficMeter keep, which the tunnel rests on. */
class EngineRulesTest {
    private val profile = VlessProfile("Node 1", "node1.example.net", 443, UUID.randomUUID(), "node1.example.net",
        null, listOf("http/1.1"), "node1.example.net", "/")
    private val password = "p".repeat(32)
    /**
     * These become the rules' user_id values; org.example.unknown, used in the second test, has no
     * entry and so no uid.
     */
    private val uids = mapOf("org.example.chat" to 10001, "org.example.mail" to 10002, "org.example.game" to 10003)

    /**
     * Passes null as the sixth argument; the last check of onlyFiltersWithAPathBecomeRuleSets
     * shows a path there replacing the first rule set's initial_path.
     */
    private fun config(policy: Policy, healthy: Boolean = true, paths: Map<String, String> = emptyMap()) =
        JSONObject(EngineConfig.create(profile, policy, uids, healthy, password, null, paths))

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun JSONObject.routeRules() = getJSONObject("route").getJSONArray("rules").objects()
    private fun JSONObject.dnsRules() = getJSONObject("dns").getJSONArray("rules").objects()
    /**
     * Null when the key is absent; elements come back as text, so uid 10001 compares as "10001".
     */
    private fun JSONObject.values(key: String) = optJSONArray(key)?.let { a -> (0 until a.length()).map { a.get(it).toString() } }

    @Test
    fun unhealthyDropsAllButTheProbeAndArgumentsAreChecked() {
        val policy = Policy(apps = listOf(AppRule("org.example.chat", Route.DIRECT)))
        // An unhealthy tunnel leaves two rules: the probe inbound routed to proxy, then a drop of
        // everything else.
        val guarded = config(policy, healthy = false).routeRules()
        assertEquals(listOf("""{"action":"route","outbound":"proxy","inbound":["probe"]}""", """{"action":"reject","method":"drop"}"""),
            guarded.map { it.toString() })
        val healthy = config(policy).routeRules()
        assertEquals(guarded[0].toString(), healthy[0].toString())
        // The second healthy rule lists every uid of the map with invert set, so it matches flows
        // from any other uid.
        assertEquals(listOf("10001", "10002", "10003"), healthy[1].values("user_id"))
        assertTrue(healthy[1].getBoolean("invert"))
        assertTrue(runCatching { EngineConfig.create(profile, policy, uids, true, "short") }.isFailure)
        assertTrue(runCatching { EngineConfig.create(profile, policy, emptyMap(), true, password) }.isFailure)
    }

    @Test
    fun blockRulesComeBeforeRoutesAndLongerMatchesFirst() {
        val policy = Policy(
            defaultRoute = Route.DIRECT,
            apps = listOf(AppRule("org.example.chat", Route.BLOCK), AppRule("org.example.mail", Route.PROXY),
                AppRule("org.example.unknown", Route.BLOCK)),
            ips = listOf(IpRule(Cidr.parse("10.0.0.0/8"), Route.DIRECT), IpRule(Cidr.parse("10.1.2.0/24"), Route.PROXY),
                IpRule(Cidr.parse("2001:db8::/32"), Route.BLOCK)),
            domainRules = listOf(DomainRule("example.com", Route.DIRECT), DomainRule("a.example.com", Route.PROXY),
                DomainRule("bad.example", Route.BLOCK)),
            blockedDomains = setOf("z.example", "y.example"),
        )
        val config = config(policy)
        val rules = config.routeRules().drop(2)
        val firstRoute = rules.indexOfFirst { it.optString("action") == "route" }
        val lastBlock = rules.indexOfLast { it.optString("action") == "reject" }
        assertTrue(lastBlock < rules.indexOfFirst { it.optString("action") == "hijack-dns" } && lastBlock < firstRoute)
        // Only chat's uid is listed: the unknown package has no uid, so its block adds nothing.
        assertEquals(listOf("10001"), rules[0].values("user_id"))
        assertEquals(listOf("2001:db8:0:0:0:0:0:0/32"), rules[1].values("ip_cidr"))
        // Both blocked domains share one reject rule, sorted, although the set lists z.example
        // first.
        assertEquals("reject", rules.single { it.values("domain_suffix") == listOf("y.example", "z.example") }.getString("action"))
        // From the first route rule to the fallback, each rule holds exactly one match value, or
        // single or !! fails, so hijack-dns sits earlier; longer domain suffixes come first, then
        // longer IP prefixes, then mail's uid.
        assertEquals(listOf("a.example.com", "example.com", "10.1.2.0/24", "10.0.0.0/8", "10002"),
            rules.drop(firstRoute).dropLast(1).map { (it.values("domain_suffix") ?: it.values("ip_cidr") ?: it.values("user_id"))!!.single() })
        assertEquals("""{"action":"route","outbound":"direct"}""", rules.last().toString())
        assertEquals(listOf("bad.example", "a.example.com", "example.com"),
            config.dnsRules().map { it.values("domain_suffix")!!.first() }.filter { it != "y.example" })
        // optString gives "reject" for a rule without a server key, as the bad.example rule is;
        // the proxied domain resolves on remote and the direct one on local.
        assertEquals(listOf("reject", "remote", "local"), config.dnsRules().drop(1).map { it.optString("server", "reject") })
    }

    @Test
    fun onlyFiltersWithAPathBecomeRuleSets() {
        val policy = Policy(adBlocking = true, contentFilters = setOf(ContentFilter.TRACKERS, ContentFilter.MALWARE),
            allowedDomains = setOf("ok.example"))
        val none = config(policy)
        assertNull(none.getJSONObject("route").optJSONArray("rule_set"))
        assertFalse(none.has("experimental"))
        assertTrue(none.routeRules().none { it.toString().contains("rule_set") })
        // Two sets result, in this order: ads pairs with adBlocking and malware with its filter,
        // while trackers has no path and the adult path has no enabled filter.
        val some = config(policy, paths = mapOf("ads" to "/a.srs", "malware" to "/m.srs", "adult" to "/x.srs"))
        val sets = some.getJSONObject("route").getJSONArray("rule_set").objects()
        assertEquals(listOf("ads" to "/a.srs", "malware" to "/m.srs"), sets.map { it.getString("tag") to it.getString("initial_path") })
        val match = some.routeRules().single { it.toString().contains("rule_set") }
        assertEquals("logical", match.getString("type"))
        assertEquals(listOf("ok.example"), match.getJSONArray("rules").getJSONObject(1).values("domain_suffix"))
        assertTrue(some.getJSONObject("experimental").getJSONObject("cache_file").getBoolean("enabled"))
        val replaced = JSONObject(EngineConfig.create(profile, policy, uids, true, password, "/bundled.srs", mapOf("ads" to "/a.srs")))
        assertEquals("/bundled.srs", replaced.getJSONObject("route").getJSONArray("rule_set").getJSONObject(0).getString("initial_path"))
    }

    @Test
    fun safeSearchAddsItsDnsServerAndRulesBeforeDomainRouting() {
        val plain = config(Policy(domainRules = listOf(DomainRule("example.com", Route.DIRECT))))
        assertFalse(plain.getJSONObject("dns").toString().contains("safe-search"))
        val safe = config(Policy(contentFilters = setOf(ContentFilter.SAFE_SEARCH), domainRules = listOf(DomainRule("example.com", Route.DIRECT))),
            paths = mapOf("ads" to "/a.srs"))
        val server = safe.getJSONObject("dns").getJSONArray("servers").objects().single { it.getString("tag") == "safe-search" }
        assertEquals("hosts", server.getString("type"))
        assertEquals(listOf("216.239.38.120", "2001:4860:4802:32::78"), server.getJSONObject("predefined").values("www.google.com"))
        // The safe-search rule comes first, then a serverless rule whose action is predefined,
        // then example.com on local, so safe search is settled before domain routing.
        assertEquals(listOf("safe-search", "", "local"), safe.dnsRules().map { it.optString("server") })
        assertEquals("predefined", safe.dnsRules()[1].getString("action"))
        // The ads path alone gives no set, as adBlocking is off.
        assertNull(safe.getJSONObject("route").optJSONArray("rule_set"))
    }

    @Test
    fun trafficMeterFoldsCountersIntoRates() {
        val meter = TrafficMeter(window = 2)
        assertFalse(meter.active)
        val first = meter.record(1_000, 5_000, now = 10_000)
        assertTrue(meter.active)
        assertEquals(listOf(10_000L, 0L, 0L, 0L), listOf(first.since, first.up, first.down, first.samples.size.toLong()))
        assertEquals(TrafficSample(10_000, 0, 0), first.latest)
        // A tick under 200 ms is skipped.
        assertTrue(meter.record(9_000, 9_000, now = 10_100).samples.isEmpty())
        // Deltas come from the first reading, not the skipped one: 2 000 up and 4 000 down over
        // 500 ms give 4 000 and 8 000 per second.
        val second = meter.record(3_000, 9_000, now = 10_500, exitIp = "192.0.2.7")
        assertEquals(TrafficSample(10_500, 4_000, 8_000), second.latest)
        assertEquals(listOf(2_000L, 4_000L, "192.0.2.7"), listOf(second.up, second.down, second.exitIp))
        // A counter that went backwards (an engine restart) counts from zero.
        val third = meter.record(500, 9_500, now = 11_500)
        // Up counts 500 from zero and down adds 9 500 - 9 000 = 500; over 1 000 ms both rates are
        // 500.
        assertEquals(TrafficSample(11_500, 500, 500), third.latest)
        assertEquals(listOf(2_500L, 4_500L), listOf(third.up, third.down))
        // This would be the third sample, so the window of two drops the oldest.
        assertEquals(2, meter.record(600, 9_600, now = 12_500).samples.size)
        meter.reset()
        assertFalse(meter.active)
        assertEquals(listOf(20_000L, 0L, 0L), meter.record(0, 0, now = 20_000).let { listOf(it.since, it.up, it.samples.size.toLong()) })
        // With down at half of up, the ceiling follows up: 0 gives 1 000, 1 001 and 1 500 give 2
        // 000, 4 000 gives 5 000, and 5 001 gives 10 000.
        assertEquals(listOf(1_000L, 2_000L, 5_000L, 10_000L, 2_000L), listOf(0L, 1_500L, 4_000L, 5_001L, 1_001L)
            .map { trafficChartMax(listOf(TrafficSample(0, it, it / 2))) })
    }
}
