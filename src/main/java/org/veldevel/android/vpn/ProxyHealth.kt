package org.veldevel.android.vpn

import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.text.Charsets
import org.veldevel.policy.EngineConfig

internal object ProxyHealth {
    private val traceIp = Regex("^ip=([0-9A-Fa-f:.]+)$")

    fun check(password: String, onExitIp: (String) -> Unit = {}): Boolean = runCatching {
        // One deadline covers every step; each blocking read resets its timeout to what remains.
        val deadline = System.nanoTime() + 8_000_000_000L
        Socket().use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", EngineConfig.PROBE_PORT), 2_000)
            socket.soTimeout = remaining(deadline)
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            // The greeting offers only username/password auth, and the proxy must pick it (reply
            // 5, 2).
            output.write(byteArrayOf(5, 1, 2))
            output.flush()
            check(input.read() == 5 && input.read() == 2)
            socket.soTimeout = remaining(deadline)
            val user = "probe".toByteArray(Charsets.UTF_8)
            val pass = password.toByteArray(Charsets.US_ASCII)
            output.write(
                byteArrayOf(1, user.size.toByte()) + user +
                    byteArrayOf(pass.size.toByte()) + pass,
            )
            output.flush()
            check(input.read() == 1 && input.read() == 0)
            socket.soTimeout = remaining(deadline)
            output.write(byteArrayOf(5, 1, 0, 1, 1, 1, 1, 1, 1, 0xBB.toByte()))
            output.flush()
            check(input.read() == 5 && input.read() == 0 && input.read() == 0)
            // Counts the bound address plus 2 port bytes still to skip: 4, a length-prefixed
            // domain or 16. For example, an IPv4 reply leaves 6.
            val remaining = when (input.read()) {
                1 -> 4
                3 -> input.read().also { check(it in 1..255) }
                4 -> 16
                else -> error("SOCKS address")
            } + 2
            repeat(remaining) {
                socket.soTimeout = remaining(deadline)
                check(input.read() >= 0)
            }
            val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(socket, "1.1.1.1", 443, true) as SSLSocket
            tls.use {
                it.soTimeout = remaining(deadline)
                val parameters = it.sslParameters
                // HTTPS endpoint identification makes the handshake verify the certificate against
                // 1.1.1.1.
                parameters.endpointIdentificationAlgorithm = "HTTPS"
                it.sslParameters = parameters
                it.startHandshake()
                it.getOutputStream().write(
                    "GET /cdn-cgi/trace HTTP/1.1\r\nHost: 1.1.1.1\r\nConnection: close\r\n\r\n"
                        .toByteArray(Charsets.US_ASCII),
                )
                it.outputStream.flush()
                // Reads the status line byte by byte, capped at 512 characters.
                val status = buildString {
                    while (length < 512) {
                        it.soTimeout = remaining(deadline)
                        val next = it.inputStream.read()
                        check(next >= 0)
                        if (next == '\n'.code) break
                        append(next.toChar())
                    }
                }
                check(status.length < 512 && status.startsWith("HTTP/1.1 200 "))
                // Reading the exit IP is best effort; a failure here does not fail the check.
                runCatching {
                    val line = StringBuilder()
                    var count = 0
                    // Stops after 4096 body bytes, at end of stream or at the first ip= line.
                    // Lines are cut to 128 characters.
                    while (count < 4096) {
                        it.soTimeout = remaining(deadline)
                        val next = it.inputStream.read()
                        if (next < 0) break
                        count++
                        if (next != '\n'.code) {
                            if (line.length < 128) line.append(next.toChar())
                            continue
                        }
                        // Drops the CR of CRLF line ends before matching.
                        val match = traceIp.find(line.toString().trimEnd(*charArrayOf('\r')))
                        if (match != null) {
                            onExitIp(match.groupValues[1])
                            break
                        }
                        line.setLength(0)
                    }
                }
            }
        }
    }.isSuccess

    /**
     * Returns the milliseconds left, throwing once the deadline has passed, which fails the check.
     */
    private fun remaining(deadline: Long): Int {
        val timeout = ((deadline - System.nanoTime()) / 1_000_000L).toInt()
        check(timeout > 0)
        return timeout
    }
}
