/*
 * Checks the Home tab through UiDriver: the start-up gate and the four tabs, importing a
 * connection link, deleting it, and a refused VPN consent. The import helper clicks Replace when a
 * profile is already stored and Import otherwise, so repeated imports reach the same link field.
 * The stored profile is read from profile.bin on disk to check that the link does not appear there
 * as plain text.
 */
package org.veldevel.android

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

// A tall screen, so the whole Home list is composed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class HomeTest {
    /**
     * The card title "Node 1" comes from this link's URL-encoded fragment; the bad links below are
     * made by editing single parts of it.
     */
    private val link = "vless://0d5e8a2c-4b7f-4f43-9a1e-6c2b3d4e5f60@node1.example.net:443?security=tls&type=ws&sni=node1.example.net#Node%201"

    private fun UiDriver.import(raw: String) {
        // The button's label depends on whether a profile is already stored, so the helper picks
        // whichever label is on screen.
        click(string(if (has(string(R.string.replace_server))) R.string.replace_server else R.string.import_server), exact = true)
        type(string(R.string.connection_link), raw)
        click(string(R.string.import_action), exact = true)
    }

    // The start-up gate gives way to Home with its four tabs.
    @Test
    fun openShowsHomeWithFourTabs() {
        val ui = UiDriver.launch()
        // No node keeps the startup test tag once launch returns, so the gate has already given
        // way.
        assertTrue(ui.nodes().none { it.config.getOrNull(SemanticsProperties.TestTag) == "startup" })
        Tab.entries.forEach { assertTrue(ui.has(ui.string(it.title), exact = true)) }
        assertTrue(ui.has(ui.string(R.string.connect), exact = true))
        ui.click(ui.string(Tab.SETTINGS.title), exact = true)
        ui.waitForGone(ui.string(R.string.connect))
        ui.click(ui.string(Tab.HOME.title), exact = true)
        ui.waitForText(ui.string(R.string.connect))
    }

    // A good link shows its card, is kept encrypted and survives a restart; bad links are refused.
    @Test
    fun importShowsProfileKeepsItEncryptedAndRefusesBadLinks() {
        val ui = UiDriver.launch()
        ui.import(link)
        ui.waitForText("Node 1", exact = true)
        // ISO-8859-1 maps every byte to one character, so any file content can be searched as text
        // without decoding errors.
        val stored = File(ui.activity.filesDir, "profile.bin").readBytes().toString(Charsets.ISO_8859_1)
        // The scheme, host, UUID prefix and name must all be absent from the file bytes, which
        // holds only while the profile is stored encrypted.
        listOf("vless", "node1.example.net", "0d5e8a2c", "Node").forEach { assertFalse(stored.contains(it)) }
        ui.restart()
        ui.waitForText("Node 1", exact = true)
        // Each variant breaks one part of the link: a hyphen dropped from the UUID, no port, and
        // TLS off. Its name is changed, so a link accepted by mistake would replace the card
        // title.
        listOf(
            link.replace("0d5e8a2c-", "0d5e8a2c"),
            link.replace(":443", ""),
            link.replace("security=tls", "security=none"),
        ).forEach { bad ->
            ui.import(bad.replace("Node%201", "Other"))
            ui.waitForText(ui.string(R.string.import_failed))
            ui.click(ui.string(R.string.dismiss), exact = true)
            ui.waitForGone(ui.string(R.string.import_failed))
            // After every refusal the earlier profile is still shown.
            assertTrue(ui.has("Node 1", exact = true))
        }
    }

    // Delete removes the card and the stored link.
    @Test
    fun deleteRemovesProfile() {
        val ui = UiDriver.launch()
        ui.import(link)
        ui.waitForText("Node 1", exact = true)
        ui.click(ui.string(R.string.remove_server), exact = true)
        ui.waitForGone("Node 1")
        assertTrue(ui.has(ui.string(R.string.server_hint)))
        // Removal also deletes the stored file, not only the card.
        assertFalse(File(ui.activity.filesDir, "profile.bin").exists())
    }

    // Refusing the VPN consent shows the error dialog, which Dismiss clears.
    @Test
    fun refusedConsentShowsErrorDialogThatDismisses() {
        val ui = UiDriver.launch()
        val consent = Intent("test.VPN_CONSENT")
        // A non-null prepare result makes Connect ask for consent with this intent instead of
        // starting at once.
        ShadowVpnService.setPrepareResult(consent)
        ui.click(ui.string(R.string.connect), exact = true)
        val asked = shadowOf(ui.activity).nextStartedActivityForResult
        assertEquals(consent.action, asked.intent.action)
        // Answers the consent request with RESULT_CANCELED, as when the user refuses.
        shadowOf(ui.activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        ui.waitForText(ui.string(R.string.vpn_consent_denied))
        ui.click(ui.string(R.string.dismiss), exact = true)
        ui.waitForGone(ui.string(R.string.vpn_consent_denied))
    }
}
