package org.veldevel.android.vpn

import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService
import org.veldevel.android.AppModel
import org.veldevel.android.ClientDependencies
import org.veldevel.android.PolicyStore
import org.veldevel.android.ProfileVault
import org.veldevel.android.R
import org.veldevel.android.UiDriver
import org.veldevel.policy.AppRule
import org.veldevel.policy.ContentFilter
import org.veldevel.policy.Policy
import org.veldevel.policy.Route

/** The tunnel of an imported profile on the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val link = "vless://0d5e8a2c-4b7f-4f43-9a1e-6c2b3d4e5f60@node1.example.net:443?security=tls&type=ws&sni=node1.example.net#Node%201"
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<SangVpnService>? = null
    private var startId = 0

    @Before
    fun reset() {
        TunnelRuntime.publish(TunnelPhase.STOPPED); TunnelRuntime.publishTraffic(null); TunnelRuntime.failure = null
        // The user has already allowed the VPN.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun destroy() { service?.destroy() }

    /** The system's part: runs the next service intent the app started; false when there is none. */
    private fun runStarted(): Boolean {
        val intent = shadowOf(app).nextStartedService ?: return false
        val current = service
        // A service that stopped itself is gone; the next start creates a new one.
        if (current == null || shadowOf(current.get()).isStoppedBySelf) {
            current?.destroy()
            service = Robolectric.buildService(SangVpnService::class.java, intent).create()
        }
        service!!.get().onStartCommand(intent, 0, ++startId)
        return true
    }

    private fun UiDriver.connect() {
        click(string(R.string.connect), exact = true)
        waitUntil("the service start", condition = ::runStarted)
        // Starting's endless spinner keeps a looper idle busy until the phase changes, so Starting
        // is looked for task by task.
        val looper = shadowOf(Looper.getMainLooper())
        repeat(2000) { if (has(string(R.string.vpn_starting_body))) return; if (looper.isIdle) Thread.sleep(1) else looper.runOneTask() }
        error("Starting not shown; screen: ${texts()}")
    }

    private fun UiDriver.stopped() {
        waitUntil("the stop", condition = ::runStarted)
        waitForText(string(R.string.not_connected))
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what: ${TunnelRuntime.state.value} ${TunnelRuntime.failure}" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
    }

    // Connect shows Starting; the stand-in loads the config; the probe fails, so GUARDED.
    @Test
    fun connectImportedProfileStartsThenGuardsWithHealthFailed() {
        ProfileVault(app).write(link)
        val ui = UiDriver.launch()
        ui.connect()
        assertTrue(ui.has(ui.string(R.string.vpn_starting), exact = true))
        ui.waitForText(ui.string(R.string.vpn_health_failed))
        assertTrue(ui.has(ui.string(R.string.vpn_guarded), exact = true))
        assertNull(TunnelRuntime.failure)
    }

    // Cancel, the notification's Disconnect and a revoke each end the tunnel.
    @Test
    fun cancelNotificationDisconnectAndRevokeEndTheTunnel() {
        ProfileVault(app).write(link)
        val ui = UiDriver.launch()
        ui.connect()
        ui.click(ui.string(R.string.cancel), exact = true)
        ui.stopped()
        ui.connect()
        val notification = checkNotNull(shadowOf(service!!.get()).lastForegroundNotification)
        notification.actions.single { it.title == ui.string(R.string.disconnect) }.actionIntent.send()
        ui.stopped()
        ui.connect()
        service!!.get().onRevoke()
        ui.waitForText(ui.string(R.string.vpn_revoked))
        waitFor("shutdown") { shadowOf(service!!.get()).isStoppedBySelf }
        assertTrue(TunnelRuntime.state.value.phase == TunnelPhase.REVOKED)
    }

    // Once the probe passes, the service reports CONNECTED and its traffic and exit IP reach Home
    // (a tall screen shows the card below the status panel).
    @Test
    @Config(qualifiers = "h1000dp")
    fun trafficCardShowsWhileConnected() = ProbeEndpoint().use {
        ProfileVault(app).write(link)
        val ui = UiDriver.launch()
        ui.connect()
        assertNull(TunnelRuntime.traffic.value)
        ui.waitForText(ui.string(R.string.traffic_scope))
        assertTrue(ui.has(ui.string(R.string.vpn_connected), exact = true))
        ui.waitForText(ui.string(R.string.traffic_vpn_ip, "192.0.2.7"), exact = true)
        ui.click(ui.string(R.string.disconnect), exact = true)
        ui.waitForText(ui.string(R.string.stop_title))
        ui.click(ui.string(R.string.disconnect), exact = true)
        ui.stopped()
        assertFalse(ui.has(ui.string(R.string.traffic_scope)))
    }

    // The service builds the engine config from the vault's profile and the stored policy,
    // installs the enabled blocklists, and a policy change reaches it at the next reload.
    @Test
    fun serviceBuildsEngineConfigFromProfileAndPolicy() {
        PolicyStore(app).write(Policy(adBlocking = true, apps = listOf(AppRule(app.packageName, Route.BLOCK)),
            contentFilters = setOf(ContentFilter.SAFE_SEARCH)))
        val model = AppModel(app, ClientDependencies.create(app))
        val installed = { key: String -> File(app.noBackupFilesDir, "blocklists/bundled-$key.srs") }
        model.connect()
        waitFor("the service start", ::runStarted)
        // No profile yet: the tun is held, the engine is not loaded.
        waitFor("profile missing") { TunnelRuntime.state.value == TunnelState(TunnelPhase.GUARDED, R.string.vpn_profile_missing) }
        assertFalse(installed("ads").exists())
        model.importProfile(link)
        waitFor("the reload", ::runStarted)
        waitFor("health failed") { TunnelRuntime.state.value == TunnelState(TunnelPhase.GUARDED, R.string.vpn_health_failed) }
        assertArrayEquals(app.assets.open("blocklists/ads.srs").readBytes(), installed("ads").readBytes())
        assertFalse(installed("trackers").exists())
        model.contentFilter(ContentFilter.TRACKERS, true)
        waitFor("the reload", ::runStarted)
        waitFor("trackers installed") { installed("trackers").exists() }
        waitFor("health failed") { TunnelRuntime.state.value == TunnelState(TunnelPhase.GUARDED, R.string.vpn_health_failed) }
        assertNull(TunnelRuntime.failure)
        // A change of the physical network reloads the engine (the first one seen is where it started).
        val watch = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        watch.onAvailable(ShadowNetwork.newInstance(1)); watch.onAvailable(ShadowNetwork.newInstance(2))
        waitFor("the reload") { TunnelRuntime.state.value == TunnelState(TunnelPhase.GUARDED) }
    }

    /**
     * The engine's probe inbound as the health check sees it: a loopback SOCKS5 endpoint on the probe
     * port that hands the check's TLS to a local server holding a certificate for 1.1.1.1, trusted
     * as the default while it is open.
     */
    private class ProbeEndpoint : Closeable {
        private val previous = SSLContext.getDefault()
        private val keys = KeyStore.getInstance("PKCS12").apply {
            val file = File.createTempFile("probe", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            check(ProcessBuilder(keytool, "-genkeypair", "-alias", "probe", "-keyalg", "EC", "-dname", "CN=1.1.1.1",
                "-ext", "SAN=ip:1.1.1.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
                "-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start().waitFor() == 0)
            file.inputStream().use { load(it, PASS.toCharArray()) }
        }
        private val tls = SSLContext.getInstance("TLS", PROVIDER).apply {
            init(KeyManagerFactory.getInstance("PKIX", PROVIDER).apply { init(keys, PASS.toCharArray()) }.keyManagers, null, null)
        }
        private val server = ServerSocket(EngineProbePort, 8, InetAddress.getLoopbackAddress())

        init {
            SSLContext.setDefault(SSLContext.getInstance("TLS", PROVIDER).apply {
                init(null, TrustManagerFactory.getInstance("PKIX", PROVIDER).apply { init(keys) }.trustManagers, null)
            })
            thread(isDaemon = true) {
                while (true) {
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { socket.use { runCatching { serve(it) } } }
                }
            }
        }

        private fun serve(socket: Socket) {
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            // Each client message is read and checked before its reply, as RFC 1928 and 1929 have it.
            check(input.read() == 5 && 2 in input.readNBytes(input.read()))
            output.write(byteArrayOf(5, 2)); output.flush()
            check(input.read() == 1)
            input.readNBytes(input.read()); input.readNBytes(input.read())
            output.write(byteArrayOf(1, 0)); output.flush()
            // A CONNECT to 1.1.1.1:443, answered with an IPv4 bound address.
            check(input.readNBytes(10).contentEquals(byteArrayOf(5, 1, 0, 1, 1, 1, 1, 1, 1, 0xBB.toByte())))
            output.write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 80)); output.flush()
            val secure = (tls.socketFactory.createSocket(socket, null, socket.port, true) as SSLSocket).apply { useClientMode = false }
            val request = secure.inputStream.bufferedReader(Charsets.US_ASCII)
            while (!request.readLine().isNullOrEmpty()) Unit
            secure.outputStream.write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nh=1.1.1.1\r\nip=192.0.2.7\r\nts=1\r\n".toByteArray(Charsets.US_ASCII))
            secure.outputStream.flush(); secure.close()
        }

        override fun close() { server.close(); SSLContext.setDefault(previous) }

        companion object {
            const val PASS = "probe-store"
            // Robolectric's first security provider; the JDK's own TLS does not start under it.
            const val PROVIDER = "Conscrypt"
            val EngineProbePort = org.veldevel.policy.EngineConfig.PROBE_PORT
        }
    }
}
