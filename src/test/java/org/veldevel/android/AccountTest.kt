/*
 * Drives MainActivity through UiDriver against SangBackend to check sign-up, sign-in, sign-out,
 * refresh, server choice and connecting. Each test starts from a reset SangBackend with VPN
 * consent already granted. Tests seed users, plan fields or server readiness straight into
 * SangBackend's maps, then click through the tabs and wait for text. Server cards are found by
 * their content description, and their Selected and Disabled semantics are read. After each test
 * the tunnel phase is published as STOPPED, so a phase set in one test does not reach the next.
 */
package org.veldevel.android

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import org.veldevel.android.account.AccountStore
import org.veldevel.android.vpn.SangVpnService
import org.veldevel.android.vpn.TunnelPhase
import org.veldevel.android.vpn.TunnelRuntime
import stub.backend.SangBackend

/** The account on the backend stand-in, through MainActivity's screens. */
// A tall screen, so that every server card and button is composed without scrolling.
@Config(qualifiers = "w360dp-h1000dp")
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * One password serves the seeded users, sign-up and sign-in; it passes the sign-up password
     * rule that "short" fails below.
     */
    private val password = "correct horse battery"

    @Before
    fun reset() {
        // SangBackend is a single shared object that the tests read and change directly, so it is
        // reset before each test and no user or token carries over.
        SangBackend.reset()
        // The user has already allowed the VPN.
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * TunnelRuntime holds shared state across tests, so STOPPED is published after every test
     * whatever phase it reached.
     */
    @After
    fun stopTunnel() = TunnelRuntime.publish(TunnelPhase.STOPPED)

    /**
     * Creates the user by calling the signup endpoint on SangBackend directly, without the UI, so
     * the name already exists when the activity launches.
     */
    private fun existingUser(name: String) = SangBackend.handle(
        "POST", "/api/v1/signup", "", JSONObject().put("username", name).put("password", password).toString(),
    )

    /**
     * Switches by the tab's exact title, then waits for text that only that tab's content shows,
     * so later steps act on a composed tab.
     */
    private fun UiDriver.tab(tab: Tab, shows: String) {
        click(string(tab.title), exact = true)
        waitForText(shows)
    }

    /**
     * The same value goes into password and confirmation, so a refusal can only come from the
     * password rule or the name, not from a mismatch.
     */
    private fun UiDriver.submitSignUp(name: String, pass: String) {
        type(string(R.string.username), name)
        type(string(R.string.password), pass)
        type(string(R.string.confirm_password), pass)
        click(string(R.string.sign_up_submit), exact = true)
    }

    private fun UiDriver.signIn(name: String, pass: String) {
        type(string(R.string.username), name)
        type(string(R.string.password), pass)
        click(string(R.string.sign_in), exact = true)
    }

    /**
     * Waits for the message, dismisses it and waits until it is gone, so the next step starts with
     * the dialog closed.
     */
    private fun UiDriver.dismiss(message: Int) {
        waitForText(string(message))
        click(string(R.string.dismiss), exact = true)
        waitForGone(string(message))
    }

    /**
     * Returns only once the new name shows, which means the account screen has replaced the
     * sign-up form.
     */
    private fun signedUp(name: String = "newuser") = UiDriver.launch().apply {
        tab(Tab.ACCOUNT, string(R.string.create_account))
        click(string(R.string.create_account), exact = true)
        submitSignUp(name, password)
        waitForText(name, exact = true)
    }

    /**
     * Matches the content description built from select_server_named; first() throws when no card
     * matches, so a missing server fails the test at once.
     */
    private fun UiDriver.server(name: String): SemanticsNode = nodes().first { node ->
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            .contains(string(R.string.select_server_named, name))
    }

    private fun UiDriver.selected(name: String) = server(name).config.getOrNull(SemanticsProperties.Selected) == true

    /**
     * A node counts as enabled when it has no Disabled property, which Compose sets only on
     * disabled nodes.
     */
    private fun UiDriver.enabled(name: String) = server(name).config.getOrNull(SemanticsProperties.Disabled) == null

    // A short password and a taken name are refused; a new name shows the account and its servers.
    @Test
    fun signUpShowsAccountAndServers() {
        // "taken" exists before launch, so the second sign-up attempt below is refused with
        // username_unavailable.
        existingUser("taken")
        val ui = UiDriver.launch()
        ui.tab(Tab.ACCOUNT, ui.string(R.string.create_account))
        ui.click(ui.string(R.string.create_account), exact = true)
        ui.submitSignUp("taken", "short")
        ui.waitForText(ui.string(R.string.sign_up_password_hint))
        ui.submitSignUp("taken", password)
        ui.dismiss(R.string.username_unavailable)
        ui.submitSignUp("newuser", password)
        ui.waitForText("newuser", exact = true)
        ui.tab(Tab.SERVERS, "Frankfurt")
        // The server list arrives after the tab opens, so this waits for Frankfurt to be both
        // listed and selected by default; Amsterdam is then selectable but not chosen, and
        // Helsinki is disabled.
        ui.waitUntil("servers") { ui.has("Frankfurt", exact = true) && ui.selected("Frankfurt") }
        assertFalse(ui.selected("Amsterdam"))
        assertTrue(ui.enabled("Amsterdam"))
        assertFalse(ui.enabled("Helsinki"))
    }

    // A wrong password gives the invalid-credentials message, the right one signs in.
    @Test
    fun signInRefusesWrongPasswordThenSignsIn() {
        existingUser("alice")
        val ui = UiDriver.launch()
        ui.tab(Tab.ACCOUNT, ui.string(R.string.create_account))
        ui.signIn("alice", "wrong password")
        ui.dismiss(R.string.sign_in_invalid)
        ui.signIn("alice", password)
        ui.waitForText("alice", exact = true)
        assertTrue(ui.has(ui.string(R.string.sign_out), exact = true))
    }

    // Signing out (confirmed in its dialog) revokes the token and returns to Sign in.
    @Test
    fun signOutReturnsToSignIn() {
        val ui = signedUp()
        ui.click(ui.string(R.string.sign_out), exact = true)
        ui.waitForText(ui.string(R.string.sign_out_body))
        // The first click opens the confirmation dialog; this second click on the same label is
        // the dialog's confirm button.
        ui.click(ui.string(R.string.sign_out), exact = true)
        ui.waitForText(ui.string(R.string.create_account))
        assertFalse(ui.has("newuser"))
        // Sign-out revokes the token on the backend, so SangBackend holds no tokens afterwards.
        assertTrue(SangBackend.tokens.isEmpty())
    }

    // Refresh fetches the account and the servers again.
    @Test
    fun refreshFetchesAccountAndServers() {
        val ui = signedUp()
        // Both changes are made only on SangBackend; the screen shows them only after Refresh
        // fetches again. The last server is the one the wait below calls Helsinki.
        SangBackend.users.getValue("newuser").nickname = "Nova"
        SangBackend.servers.last().ready = true
        ui.tab(Tab.SERVERS, "Frankfurt")
        ui.click(ui.string(R.string.refresh_servers), exact = true)
        ui.waitUntil("Helsinki ready") { ui.enabled("Helsinki") }
        ui.tab(Tab.ACCOUNT, "Nova")
    }

    // Another ready server becomes the selection; while connected the choice is locked.
    @Test
    fun chooseServerMarksItSelectedUnlessConnected() {
        val ui = signedUp()
        ui.tab(Tab.SERVERS, "Frankfurt")
        ui.waitUntil("servers") { ui.selected("Frankfurt") }
        ui.click(ui.string(R.string.select_server_named, "Amsterdam"))
        ui.waitUntil("Amsterdam selected") { ui.selected("Amsterdam") }
        assertFalse(ui.selected("Frankfurt"))
        // Publishing GUARDED makes the screen act as if connected without starting the service:
        // the cards show disconnect_to_select, Frankfurt is disabled, and Amsterdam stays
        // selected.
        TunnelRuntime.publish(TunnelPhase.GUARDED)
        ui.waitForText(ui.string(R.string.disconnect_to_select))
        assertFalse(ui.enabled("Frankfurt"))
        assertTrue(ui.selected("Amsterdam"))
        // Stopped again while this activity still collects the shared state, or the next start-up stalls.
        TunnelRuntime.publish(TunnelPhase.STOPPED)
        ui.waitForGone(ui.string(R.string.disconnect_to_select))
    }

    // Connect needs a plan; once test code makes the user paid it fetches the link and starts the tunnel.
    @Test
    fun connectNeedsPlanThenStartsTunnel() {
        val ui = signedUp()
        ui.tab(Tab.HOME, ui.string(R.string.connect))
        ui.click(ui.string(R.string.connect), exact = true)
        ui.dismiss(R.string.account_plan_required)
        // Without a plan, Connect starts no service.
        assertEquals(null, shadowOf(ui.activity.application).nextStartedService)
        SangBackend.users.getValue("newuser").apply {
            // A quota and an expiry 86,400 seconds past now, in Unix seconds, make the user paid.
            quotaBytes = 10_000_000_000
            expiresAt = System.currentTimeMillis() / 1000 + 86_400
        }
        ui.click(ui.string(R.string.connect), exact = true)
        ui.waitUntil("tunnel start") {
            // Peeks, so the started intent stays queued, and compares its component with
            // SangVpnService's class name.
            shadowOf(ui.activity.application).peekNextStartedService()?.component?.className == SangVpnService::class.java.name
        }
        // Connecting also stores the fetched connection profile, whose server host is the one
        // SangBackend's link names.
        assertEquals("node1.example.net", AccountStore(ui.activity).connectionProfile()?.server)
    }
}
