/*
 * Probes Cidr.parse and DomainName.parse with inputs each must accept or refuse, and checks the
 * normal form they return. It then runs PolicyEvaluator.decide on one app's flows through the
 * decide helper, covering which of block, domain, IP, app and default rules wins, filter lists
 * with an allow list, and the answers while the tunnel is unhealthy.
 */
package org.veldevel.policy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the settings rest on: IP text, DNS names and PolicyEvaluator.decide. */
class PolicyRulesTest {
    /**
     * Any exception counts as a refusal, whatever its type.
     */
    private fun refused(block: () -> Unit) = runCatching(block).isFailure

    @Test
    fun cidrParsesTheIpTextFormsAndRefusesOthers() {
        assertEquals("10.0.0.0/8", Cidr.parse(" 10.1.2.3/8 ").toString())
        assertEquals("192.168.0.1/32", Cidr.parse("192.168.0.1").toString())
        assertEquals(128, Cidr.parse("::1").prefix)
        listOf("2001:db8::/32", "::/0", "2001:db8::", "1:2:3:4:5:6:7:8/64", "1:2:3:4:5:6:7::", "::2:3:4:5:6:7:8",
            "fe80::1.2.3.4/96", "FD42:7361:6E67::1/126").forEach { assertFalse(it, refused { Cidr.parse(it) }) }
        listOf("300.1.1.1", "1.2.3", "1.2.3.4.5", "01.2.3.4", "1.2.3.-4", "a.b.c.d", "1.2.3.4/33", "", "10.0.0.0/8/1",
            "2001:db8:::1", "1::2::3", "12345::1", "1:2:3:4:5:6:7:8:9", "fe80::1%eth0", "::ffff:1.2.3.4", "::1/129",
            "::1.2.3.256", "g::1", "example.com").forEach { assertTrue(it, refused { Cidr.parse(it) }) }
        val range = Cidr.parse("2001:db8::/32")
        assertTrue(range.contains("2001:db8:ffff::1") && !range.contains("2001:db9::1") && !range.contains("10.0.0.1"))
        assertTrue(Cidr.parse("10.0.0.0/8").contains("10.200.0.1") && !Cidr.parse("10.0.0.0/8").contains("11.0.0.1"))
    }

    @Test
    fun domainNamesFollowTheDnsLabelRules() {
        assertEquals("example.com", DomainName.parse(" Example.COM. "))
        listOf("a-b.example.org", "xn--mgbh0fb.xn--kgbechtv", "1.2.example", "${"a".repeat(63)}.com")
            .forEach { assertEquals(it, DomainName.parse(it)) }
        // A single label, a 64-character label and a 257-character name are refused, as are
        // non-ASCII letters and an underscore.
        listOf("bad_domain", "com", "-a.com", "a-.com", "a..com", "${"a".repeat(64)}.com", "exa mple.com", "é.com",
            "${"a.".repeat(127)}com", "").forEach { assertTrue(it, refused { DomainName.parse(it) }) }
    }

    private val app = "org.example.app"

    private fun decide(policy: Policy, domain: String? = "www.example.com", ip: String = "10.1.2.3", healthy: Boolean = true,
                       filters: Set<String> = emptySet()) =
        PolicyEvaluator.decide(policy, Flow(app, ip, domain), healthy, filters)

    @Test
    fun decideAppliesBlocksFirstThenTheMostSpecificRoute() {
        val ips = listOf(IpRule(Cidr.parse("10.0.0.0/8"), Route.DIRECT), IpRule(Cidr.parse("10.1.0.0/16"), Route.PROXY))
        val domains = listOf(DomainRule("example.com", Route.DIRECT), DomainRule("www.example.com", Route.PROXY))
        val routed = Policy(defaultRoute = Route.BLOCK, apps = listOf(AppRule(app, Route.DIRECT)), ips = ips, domainRules = domains)
        // Domain (longest suffix) over IP (longest prefix) over app over default; SNI case ignored.
        assertEquals(Route.PROXY, decide(routed, domain = "WWW.Example.com"))
        assertEquals(Route.DIRECT, decide(routed, domain = "mail.example.com"))
        assertEquals(Route.PROXY, decide(routed, domain = null))
        assertEquals(Route.DIRECT, decide(routed, domain = null, ip = "10.9.0.1"))
        assertEquals(Route.DIRECT, decide(routed, domain = "other.org", ip = "192.0.2.1"))
        assertEquals(Route.BLOCK, decide(routed.copy(apps = emptyList()), domain = "other.org", ip = "192.0.2.1"))
        // notexample.com ends in the same text but not at a label boundary, so example.com does
        // not match it and the default applies.
        assertEquals(Route.BLOCK, decide(routed.copy(apps = emptyList()), domain = "notexample.com", ip = "192.0.2.1"))
        // Blocks win over every route: per app, per IP, per domain, the manual list.
        assertEquals(Route.BLOCK, decide(routed.copy(apps = listOf(AppRule(app, Route.BLOCK)))))
        // The /24 block beats the /16 proxy route that also covers the address.
        assertEquals(Route.BLOCK, decide(routed.copy(ips = ips + IpRule(Cidr.parse("10.1.2.0/24"), Route.BLOCK))))
        assertEquals(Route.BLOCK, decide(routed.copy(domainRules = domains + DomainRule("example.com", Route.BLOCK))))
        assertEquals(Route.BLOCK, decide(routed.copy(domainRules = listOf(DomainRule("Example.COM", Route.BLOCK)))))
        assertEquals(Route.BLOCK, decide(routed.copy(blockedDomains = setOf("Example.com"))))
    }

    @Test
    fun decideBlocksFilterListsUnlessAllowed() {
        val lists = setOf("example.com")
        assertEquals(Route.PROXY, decide(Policy(), filters = lists))
        assertEquals(Route.PROXY, decide(Policy(contentFilters = setOf(ContentFilter.SAFE_SEARCH)), filters = lists))
        assertEquals(Route.BLOCK, decide(Policy(adBlocking = true), filters = lists))
        assertEquals(Route.BLOCK, decide(Policy(contentFilters = setOf(ContentFilter.MALWARE)), filters = lists))
        // An allowed domain exempts the flow from the lists.
        assertEquals(Route.PROXY, decide(Policy(adBlocking = true, allowedDomains = setOf("www.example.com")), filters = lists))
        assertEquals(Route.PROXY, decide(Policy(adBlocking = true), domain = "example.org", filters = lists))
    }

    @Test
    fun decideFailsClosedWhileTheTunnelIsDown() {
        // An unhealthy tunnel turns the default proxy route into a block, while a direct default
        // stays direct.
        assertEquals(Route.BLOCK, decide(Policy(), healthy = false))
        assertEquals(Route.DIRECT, decide(Policy(defaultRoute = Route.DIRECT), healthy = false))
        // A sensitive app routed direct is blocked while the tunnel is unhealthy and goes direct
        // when it is healthy.
        assertEquals(Route.BLOCK, decide(Policy(apps = listOf(AppRule(app, Route.DIRECT, sensitive = true))), healthy = false))
        assertEquals(Route.DIRECT, decide(Policy(apps = listOf(AppRule(app, Route.DIRECT, sensitive = true)))))
    }
}
