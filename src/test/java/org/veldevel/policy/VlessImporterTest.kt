/*
 * Checks VlessImporter.parse on one base link: the defaults it fills in and the optional
 * parameters it reads. It then feeds fifteen single-change variants that it must refuse with
 * IllegalArgumentException.
 */
package org.veldevel.policy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

class VlessImporterTest {
    private val id = "0d5e8a2c-4b7f-4f43-9a1e-6c2b3d4e5f60"
    private val base = "vless://$id@node1.example.net:443?security=tls&type=ws"

    @Test
    fun acceptsTheShareLinkWithItsDefaults() {
        // The link is trimmed and the fragment decoded as the name; serverName and websocketHost
        // default to the server, alpn to http/1.1, the path to "/" and the fingerprint to null.
        val plain = VlessImporter.parse("  $base#Node%201 ")
        assertEquals(listOf("Node 1", "node1.example.net", 443, id, "node1.example.net", null, listOf("http/1.1"), "node1.example.net", "/"),
            plain.run { listOf(name, server, port, uuid.toString(), serverName, fingerprint, alpn, websocketHost, websocketPath) })
        // Without a fragment the name is the server; %2F decodes, but + stays a plus in the path.
        val full = VlessImporter.parse("$base&encryption=none&sni=cdn.example-1.org&fp=chrome&alpn=h2,http/1.1&host=ws.example.org&path=%2Fws+a&insecure=0")
        assertEquals(listOf("node1.example.net", "cdn.example-1.org", "chrome", listOf("h2", "http/1.1"), "ws.example.org", "/ws+a"),
            full.run { listOf(name, serverName, fingerprint, alpn, websocketHost, websocketPath) })
        assertNull(VlessImporter.parse("$base&fp=").fingerprint)
    }

    @Test
    fun refusesEveryOtherForm() {
        listOf(
            base.replace("vless:", "vmess:"),
            base.replace(":443", ""),
            base.replace(":443", ":443/x"),
            base.replace("-4b7f", "4b7f"),
            "$base&type=ws",
            "$base&flow=xtls-rprx-vision",
            "$base&sni",
            base.replace("security=tls", "security=none"),
            base.replace("type=ws", "type=tcp"),
            "$base&allowInsecure=1",
            "$base&alpn=h3",
            "$base&fp=firefox",
            "$base&sni=bad_host.example",
            "$base&path=ws",
            "$base#" + "n".repeat(101),
        ).forEach { link ->
            try {
                VlessImporter.parse(link)
                // fail throws an AssertionError, which the catch doesn't take, so an accepted
                // link, or any other exception, fails the test.
                fail("accepted $link")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }
}
