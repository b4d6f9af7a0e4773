/*
 * Drives each settings page through MainActivity, checks the change on screen, checks it again
 * after restart(), and then looks for the matching rule in an engine config. Before each test two
 * apps, Maps and Notes, are installed with their own uids, so per-app rules can be matched by uid.
 * config() passes what PolicyStore holds into EngineConfig.create, together with a fixed VLESS
 * profile, the installed uids and the enabled filters' initial blocklist paths. Checks compare
 * rendered JSON text, so the helpers undo org.json's escaped slashes first.
 */
package org.veldevel.android

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.veldevel.policy.AppRule
import org.veldevel.policy.EngineConfig
import org.veldevel.policy.Policy
import org.veldevel.policy.Route
import org.veldevel.policy.VlessImporter
import org.veldevel.policy.enabledFilters

/** The settings pages through MainActivity, each change checked on screen, after a restart and in the engine config. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SettingsTest {
    /**
     * A getter, because Robolectric gives each test a fresh application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun installApps() = listOf("org.example.maps" to "Maps", "org.example.notes" to "Notes").forEachIndexed { i, (pkg, label) ->
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; uid = 10101 + i }
        })
    }

    /**
     * Clicks Settings and then each page title in turn; for example split_tunneling and then
     * routing_title reaches the routing page.
     */
    private fun UiDriver.open(vararg pages: Int) {
        click(string(Tab.SETTINGS.title), exact = true)
        pages.forEach { click(string(it), exact = true) }
    }

    private fun UiDriver.tagged(tag: String) = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /**
     * Runs the node's OnClick semantics action directly, then idles so the recomposition lands
     * before the next check; checkNotNull fails when the node has no click action.
     */
    private fun UiDriver.toggle(tag: String) = checkNotNull(tagged(tag).config.getOrNull(SemanticsActions.OnClick)?.action).invoke().also { idle() }

    /**
     * Only On counts; Off and Indeterminate both read as off.
     */
    private fun UiDriver.isOn(tag: String) = tagged(tag).config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On

    /** Whether the chip or radio row showing [text] (the [index]th of them) is selected. */
    private fun UiDriver.selected(text: String, index: Int = 0) =
        nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }[index]
            .let { generateSequence(it) { n -> n.parent }.firstNotNullOf { n -> n.config.getOrNull(SemanticsProperties.Selected) } }

    /** Waits until [text] shows as a text of the screen, not only as what a field holds. */
    private fun UiDriver.waitListed(text: String) = waitUntil("'$text' listed") {
        nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    }

    private fun UiDriver.addWith(label: Int, value: String, button: Int) {
        type(string(label), value)
        click(string(button), exact = true)
    }

    private fun UiDriver.refused(message: Int) {
        waitForText(string(message))
        click(string(R.string.dismiss), exact = true)
        waitForGone(string(message))
    }

    /** The engine config the VPN service builds at its next reload, from what the store holds. */
    private fun config(): JSONObject {
        // The UI wrote this through the store, so the config reflects what was persisted, not what
        // is only on screen.
        val policy = PolicyStore(context).read()
        // A fixed profile, because the checks below concern only policy-driven rules.
        val profile = VlessImporter.parse("vless://0d5e8a2c-4b7f-4f43-9a1e-6c2b3d4e5f60@node1.example.net:443?security=tls&type=ws")
        // The uid map lets EngineConfig turn package rules into user_id rules.
        val uids = context.packageManager.getInstalledApplications(0).associate { it.packageName to it.uid }
        val paths = policy.enabledFilters().associate { it.key to ContentBlocklistStore(context).initialPath(it.key) }
        return JSONObject(EngineConfig.create(profile, policy, uids, true, "p".repeat(32), null, paths))
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it).toString().replace("\\/", "/") }

    private fun JSONObject.rules() = getJSONObject("route").getJSONArray("rules").objects()

    private fun uid(pkg: String) = context.packageManager.getApplicationInfo(pkg, 0).uid

    // An app set to Block and another set to Direct and sensitive.
    @Test
    fun perAppRouteAndSensitiveFlag() {
        val ui = UiDriver.launch().apply { open(R.string.split_tunneling, R.string.routing_title) }
        ui.waitForText("Notes")
        ui.type(ui.string(R.string.search_apps), "maps")
        ui.waitForGone("Notes")
        ui.click(ui.string(R.string.route_block), exact = true)
        ui.waitUntil("Maps blocked") { ui.selected(ui.string(R.string.route_block), 1) }
        // The search is typed in capitals and still finds Notes, so the filter ignores case.
        ui.type(ui.string(R.string.search_apps), "NOTES")
        ui.click(ui.string(R.string.route_direct), exact = true)
        ui.waitUntil("Notes direct") { ui.selected(ui.string(R.string.route_direct), 1) }
        // Toggles carry the tag "sensitive:" followed by the package name.
        ui.toggle("sensitive:org.example.notes")
        ui.waitUntil("Notes sensitive") { ui.isOn("sensitive:org.example.notes") && ui.selected(ui.string(R.string.route_direct), 1) }
        ui.restart().open(R.string.split_tunneling, R.string.routing_title)
        ui.waitUntil("rules kept") { ui.isOn("sensitive:org.example.notes") && !ui.isOn("sensitive:org.example.maps") }
        val rules = config().rules()
        // Block becomes a reject-with-drop rule on Maps's uid, and Direct routes Notes's uid to
        // the direct outbound.
        assertTrue(rules.contains("""{"action":"reject","method":"drop","user_id":[${uid("org.example.maps")}]}"""))
        assertTrue(rules.contains("""{"action":"route","outbound":"direct","user_id":[${uid("org.example.notes")}]}"""))
    }

    // The default route becomes the config's last rule.
    @Test
    fun defaultRoute() {
        val ui = UiDriver.launch().apply { open(R.string.split_tunneling, R.string.routing_title) }
        // A search that matches no app leaves only the default route's chips, so the click below
        // can only reach the default's Direct.
        ui.type(ui.string(R.string.search_apps), "no such app")
        ui.waitForText(ui.string(R.string.no_apps))
        ui.click(ui.string(R.string.route_direct), exact = true)
        ui.waitUntil("default direct") { ui.selected(ui.string(R.string.route_direct)) && !ui.selected(ui.string(R.string.route_proxy)) }
        ui.restart().open(R.string.split_tunneling, R.string.routing_title)
        ui.waitUntil("default kept") { ui.selected(ui.string(R.string.route_direct)) }
        // The default route is the final, condition-free rule that catches everything the earlier
        // rules missed.
        assertEquals("""{"action":"route","outbound":"direct"}""", config().rules().last())
    }

    // IP rules for both families; an invalid address is refused.
    @Test
    fun ipRules() {
        val ui = UiDriver.launch().apply { open(R.string.split_tunneling, R.string.ip_title) }
        ui.waitForText(ui.string(R.string.no_ip_rules))
        ui.click(ui.string(R.string.route_direct), exact = true)
        ui.addWith(R.string.ip_address, "10.0.0.0/8", R.string.add_rule)
        ui.waitListed("10.0.0.0/8")
        ui.click(ui.string(R.string.route_block), exact = true)
        ui.addWith(R.string.ip_address, "2001:db8::/32", R.string.add_rule)
        // IPv6 prefixes are listed and stored in expanded form, so 2001:db8::/32 shows as
        // 2001:db8:0:0:0:0:0:0/32.
        ui.waitListed("2001:db8:0:0:0:0:0:0/32")
        // 300 is above 255, so this IPv4 address is refused and never stored.
        ui.addWith(R.string.ip_address, "300.1.1.1", R.string.add_rule)
        ui.refused(R.string.ip_invalid)
        ui.restart().open(R.string.split_tunneling, R.string.ip_title)
        ui.waitListed("2001:db8:0:0:0:0:0:0/32")
        val rules = config().rules()
        assertTrue(rules.contains("""{"action":"reject","method":"drop","ip_cidr":["2001:db8:0:0:0:0:0:0/32"]}"""))
        assertTrue(rules.contains("""{"action":"route","outbound":"direct","ip_cidr":["10.0.0.0/8"]}"""))
        assertFalse(rules.any { "300.1.1.1" in it })
    }

    // A domain rule; a malformed name is refused.
    @Test
    fun domainRules() {
        val ui = UiDriver.launch().apply { open(R.string.split_tunneling, R.string.domain_rules) }
        ui.addWith(R.string.rule_domain, "Example.com", R.string.add_rule)
        // Domains are lowercased on adding: "Example.com" is listed as "example.com".
        ui.waitListed("example.com")
        ui.addWith(R.string.rule_domain, "bad_domain", R.string.add_rule)
        ui.refused(R.string.domain_invalid)
        ui.restart().open(R.string.split_tunneling, R.string.domain_rules)
        ui.waitListed("example.com")
        // A domain rule routes to the proxy outbound as a domain_suffix match.
        assertTrue(config().rules().contains("""{"action":"route","outbound":"proxy","domain_suffix":["example.com"]}"""))
    }

    // Ads installs its checked blocklist and rule set; Malware asks first.
    @Test
    fun contentFilters() {
        val ui = UiDriver.launch().apply { open(R.string.content_blocking) }
        ui.toggle("ads")
        ui.waitUntil("ads on") { ui.isOn("ads") }
        // Unlike ads, malware does not turn on when clicked; it opens a confirmation and stays off
        // until Enable is pressed.
        ui.toggle("malware")
        ui.waitForText(ui.string(R.string.malware_confirm_title))
        assertFalse(ui.isOn("malware"))
        ui.click(ui.string(R.string.enable_filter), exact = true)
        ui.waitUntil("malware on") { ui.isOn("malware") && !ui.has(ui.string(R.string.malware_confirm_title)) }
        ui.restart().open(R.string.content_blocking)
        ui.waitUntil("filters kept") { ui.isOn("ads") && ui.isOn("malware") && !ui.isOn("trackers") }
        val sets = config().getJSONObject("route").getJSONArray("rule_set")
        // rule_set holds only the enabled filters, in the order ads then malware; trackers was
        // never enabled and is absent.
        assertEquals(listOf("ads", "malware"), (0 until sets.length()).map { sets.getJSONObject(it).getString("tag") })
        // The first rule set is ads. The SHA-256 of the file at its initial_path, written as
        // lowercase hex, must equal the one in the bundled metadata, so the installed file is
        // exactly the one described there.
        val installed = File(sets.getJSONObject(0).getString("initial_path")).readBytes()
        val expected = JSONObject(context.assets.open("blocklists/ads-metadata.json").bufferedReader().readText()).getString("sha256")
        assertEquals(expected, MessageDigest.getInstance("SHA-256").digest(installed).joinToString("") { "%02x".format(it) })
    }

    // Safe search adds its DNS server and rules.
    @Test
    fun safeSearch() {
        val ui = UiDriver.launch().apply { open(R.string.content_blocking) }
        ui.toggle("safe_search")
        ui.waitUntil("safe search on") { ui.isOn("safe_search") }
        ui.restart().open(R.string.content_blocking)
        ui.waitUntil("safe search kept") { ui.isOn("safe_search") }
        val dns = config().getJSONObject("dns")
        assertTrue(dns.getJSONArray("servers").objects().any { """"tag":"safe-search"""" in it })
        assertTrue(dns.getJSONArray("rules").objects().any { """"server":"safe-search"""" in it && "www.google.com" in it })
    }

    // A blocked domain is listed and rejected.
    @Test
    fun blockedDomains() {
        val ui = UiDriver.launch().apply { open(R.string.content_blocking) }
        ui.addWith(R.string.blocked_domain, "ads.example.org", R.string.add_domain)
        ui.waitListed("ads.example.org")
        ui.restart().open(R.string.content_blocking)
        ui.waitListed("ads.example.org")
        // A blocked domain becomes a reject-with-drop domain_suffix rule.
        assertTrue(config().rules().contains("""{"action":"reject","method":"drop","domain_suffix":["ads.example.org"]}"""))
    }

    // An allowed domain is listed and exempt from the filter lists.
    @Test
    fun allowedDomains() {
        val ui = UiDriver.launch().apply { open(R.string.content_blocking) }
        ui.toggle("ads")
        ui.waitUntil("ads on") { ui.isOn("ads") }
        ui.addWith(R.string.allowed_domain, "good.example.org", R.string.allow_domain)
        ui.waitListed("good.example.org")
        ui.restart().open(R.string.content_blocking)
        ui.waitListed("good.example.org")
        // The allowed domain appears as an inverted domain_suffix condition inside the rule that
        // uses the ads rule set, so the ads list does not apply to that domain.
        assertTrue(config().rules().any { """{"domain_suffix":["good.example.org"],"invert":true}""" in it && """"rule_set":["ads"]""" in it })
    }

    // The protection screen counts the sensitive apps.
    @Test
    fun protectionCountsSensitiveApps() {
        // The policy is written straight into the store before launch, so the screen reads two
        // sensitive apps without any clicks.
        PolicyStore(context).write(Policy(apps = listOf(
            AppRule("org.example.maps", Route.PROXY, sensitive = true), AppRule("org.example.notes", Route.DIRECT, sensitive = true))))
        val ui = UiDriver.launch().apply { open(R.string.protection_title) }
        // The expected text uses the same plural resource with quantity 2, so it matches whatever
        // wording the locale gives.
        ui.waitForText(ui.activity.resources.getQuantityString(R.plurals.sensitive_count, 2, 2), exact = true)
        assertTrue(ui.has(ui.string(R.string.kill_switch), exact = true))
    }

    // Choosing Persian sets the app's locale; once the system applies it the app shows Persian.
    @Test
    fun languagePersian() {
        val ui = UiDriver.launch().apply { open(R.string.language) }
        val english = ui.string(R.string.settings)
        ui.click(ui.string(R.string.language_persian), exact = true)
        // The choice is recorded at once, before any restart.
        assertEquals("fa", AppLanguage.current(ui.activity))
        // The Android system's part: it applies the per-app locale to the app and restarts the screen.
        RuntimeEnvironment.setQualifiers("+fa")
        ui.restart().open(R.string.language)
        // The same resource now differs from the English text captured before the switch.
        assertNotEquals(english, ui.string(R.string.settings))
        ui.waitUntil("Persian shown") { ui.has(ui.string(R.string.settings), exact = true) && ui.selected(ui.string(R.string.language_persian)) }
    }
}
