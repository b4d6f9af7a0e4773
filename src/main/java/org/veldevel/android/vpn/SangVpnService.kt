/*
 * Runs the Android VPN service that captures all device traffic into a tunnel and hosts the libbox
 * engine that serves it, switching between a guarded state and a connected one. Every state change
 * goes through one command channel, drained by a single coroutine, so reloads, health results and
 * stops never overlap. A generation counter stamps each health result and discards results that
 * arrive after a reload or stop. The engine lock guards the engine fields, and the snapshot is
 * non-null only while a profile and policy are loaded. Two polling loops read that snapshot.
 */
package org.veldevel.android.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import go.Seq
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.veldevel.android.ContentBlocklistStore
import org.veldevel.android.MainActivity
import org.veldevel.android.PolicyStore
import org.veldevel.android.ProfileVault
import org.veldevel.android.R
import org.veldevel.android.account.AccountStore
import org.veldevel.policy.EngineConfig
import org.veldevel.policy.Policy
import org.veldevel.policy.TrafficMeter
import org.veldevel.policy.VlessImporter
import org.veldevel.policy.VlessProfile
import org.veldevel.policy.enabledFilters

class SangVpnService : VpnService(), CommandServerHandler {
    /**
     * Thrown when neither the managed account nor the vault yields a profile; it selects the
     * missing-profile message instead of the engine failure one.
     */
    private class MissingProfile : Exception()

    /**
     * Set in onDestroy before shutdown, so late reload requests, notifications and publishes
     * become no-ops.
     */
    @Volatile private var destroyed = false
    private sealed interface Command {
        data object Stop : Command
        data object Reload : Command
        /**
         * The epoch is the generation read before the check began; the consumer drops the result
         * if a reload or stop has bumped the generation since.
         */
        data class Health(val epoch: Long, val success: Boolean) : Command
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unlimited capacity lets trySend from callbacks and receivers succeed without suspending.
     */
    private val commands = Channel<Command>(Channel.UNLIMITED)
    private val engineLock = Any()
    private val generation = AtomicLong()
    @Volatile private var snapshot: Pair<VlessProfile, Policy>? = null
    @Volatile private var server: CommandServer? = null
    @Volatile private var exitIp: String? = null
    @Volatile private var revoked = false
    private var platform: AndroidPlatform? = null
    private var tun: ParcelFileDescriptor? = null
    private var uids: Map<String, Int> = emptyMap()
    /**
     * True only after load(true) succeeded, meaning the engine runs the health-enabled
     * configuration.
     */
    private var healthy = false
    /**
     * Thirty-two random bytes formatted as 64 hex characters; it is given to the engine config and
     * the health check, and is redacted from failure text.
     */
    private val password = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    /**
     * Installs, removals and replacements trigger a reload because the uid map is rebuilt only
     * during a reload.
     */
    private val packages = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { requestReload() }
    }
    override fun onCreate() {
        super.onCreate()
        Seq.setContext(applicationContext)
        // Lets protectAccountSocket reach the live instance.
        accountService = this
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.vpn_channel), NotificationManager.IMPORTANCE_LOW))
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED); addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_REPLACED); addDataScheme("package")
        }
        ContextCompat.registerReceiver(this, packages, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // On a fresh, successful health result while still unhealthy, the engine is reloaded with
        // health enabled and the phase becomes CONNECTED; any failed result guards the tunnel.
        scope.launch { for (command in commands) when (command) {
            Command.Reload -> guardedReload()
            is Command.Health -> if (command.epoch == generation.get() && snapshot != null) {
                if (command.success && !healthy) { runCatching { load(true) }.onSuccess { publish(TunnelPhase.CONNECTED) }.onFailure { guard(R.string.vpn_engine_failed) } }
                else if (!command.success) guard(R.string.vpn_health_failed)
            }
            // Returning ends the consumer, so commands sent after Stop are never handled.
            Command.Stop -> { shutdown(); stopSelf(); return@launch }
        } }
        // Checks health every 3 seconds while a snapshot is loaded, and checks the account at most
        // once per 30 seconds of elapsed realtime.
        scope.launch {
            var accountChecked = 0L
            while (isActive) {
                delay(3000)
                if (snapshot != null) {
                    val now = SystemClock.elapsedRealtime()
                    if (now - accountChecked >= 30000) {
                        accountChecked = now
                        val account = AccountStore(this@SangVpnService)
                        // Reload once the managed account can no longer supply a profile.
                        if (account.managed && runCatching { account.connectionProfile() }.getOrNull() == null) {
                            // Skipping the health send avoids reporting a result for a
                            // configuration that is about to be replaced.
                            requestReload(); continue
                        }
                    }
                    commands.send(Command.Health(generation.get(), ProxyHealth.check(password) { exitIp = it }))
                }
            }
        }
        scope.launch {
            val traffic = TrafficMeter()
            while (isActive) {
                delay(1000)
                val phase = TunnelRuntime.state.value.phase
                // Traffic is read only when CONNECTED, or when GUARDED while the meter still
                // reports activity.
                val current = server.takeIf { snapshot != null && (phase == TunnelPhase.CONNECTED || (phase == TunnelPhase.GUARDED && traffic.active)) }
                // This local reading shadows the profile snapshot field for the rest of the loop
                // body.
                val snapshot = current?.let { runCatching { it.sangTraffic() }.getOrNull() }
                if (snapshot?.available == true) TunnelRuntime.publishTraffic(
                    traffic.record(snapshot.uplink, snapshot.downlink, System.currentTimeMillis(), exitIp))
                else if (phase != TunnelPhase.GUARDED) { traffic.reset(); exitIp = null; TunnelRuntime.publishTraffic(null) }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The foreground notification is posted before anything else on every start.
        showNotification(TunnelRuntime.state.value.phase)
        if (intent?.action == STOP) commands.trySend(Command.Stop) else { publish(TunnelPhase.STARTING); requestReload() }
        return START_STICKY
    }

    /**
     * Bumping the generation here invalidates any health check already in flight.
     */
    private fun requestReload() { if (!destroyed) { generation.incrementAndGet(); commands.trySend(Command.Reload) } }

    private fun guardedReload() {
        synchronized(engineLock) {
            if (destroyed) return
        healthy = false; TunnelRuntime.failure = null; snapshot = null
        // A first start keeps showing STARTING; any later reload shows GUARDED until a health
        // check passes.
        publish(if (TunnelRuntime.state.value.phase == TunnelPhase.STARTING) TunnelPhase.STARTING else TunnelPhase.GUARDED)
        runCatching {
            // The capture interface is established before the old engine closes, so the tunnel's
            // default routes stay in place while the engine is down.
            establishCapture(); server?.closeService()
            val account = AccountStore(this)
            val profile = if (account.managed) account.connectionProfile() else ProfileVault(this).read()?.let(VlessImporter::parse)
            if (profile == null) throw MissingProfile()
            val policy = PolicyStore(this).read()
            uids = packageManager.getInstalledApplications(0).associate { it.packageName to it.uid }
            snapshot = profile to policy
            // Libbox setup and the command server happen once per instance; later reloads reuse
            // the server and only restart its service.
            if (server == null) {
                val base = File(noBackupFilesDir, "engine").also { it.mkdirs() }
                val cache = File(cacheDir, "engine").also { it.mkdirs() }
                Libbox.setup(SetupOptions().apply {
                    basePath = base.absolutePath; workingPath = base.absolutePath; tempPath = cache.absolutePath
                    fixAndroidStack = true; logMaxLines = 0; debug = false; powerReportEnabled = false; oomKillerDisabled = true
                })
                val created = AndroidPlatform(this, ::requestReload); platform = created
                server = CommandServer(this, created).also { it.start() }
            }
            // Starts without health checking; the health loop upgrades to load(true) after a
            // passing check.
            load(false)
        }.onFailure {
            // The shared failure surface must never carry a raw profile or transport value.
            TunnelRuntime.failure = "${it.javaClass.simpleName}: ${it.message.orEmpty()}"
                .replace(Regex("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"), "[credential]")
                .replace(password, "[credential]")
            // Fields of one character or less are skipped so short values don't scatter
            // replacements through the message.
            snapshot?.first?.let { profile -> listOf(profile.server, profile.serverName, profile.websocketHost, profile.websocketPath)
                .filter { it.length > 1 }.forEach { TunnelRuntime.failure = TunnelRuntime.failure?.replace(it, "[endpoint]") } }
            snapshot = null
            runCatching { server?.closeService() }
            // While the tunnel is held, the service stays GUARDED; without a tunnel it stops
            // entirely.
            publish(if (tun != null) TunnelPhase.GUARDED else TunnelPhase.STOPPED,
                if (it is MissingProfile) R.string.vpn_profile_missing else R.string.vpn_engine_failed)
            if (tun == null) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
        }
        }
    }

    private fun establishCapture() {
        if (tun != null) return
        // Uses a /30 and a /126 with default routes for both families, and DNS servers inside
        // those subnets.
        tun = Builder().setSession(getString(R.string.app_name)).setMtu(1500)
            .addAddress(EngineConfig.IPV4, 30).addAddress(EngineConfig.IPV6, 126)
            .addRoute("0.0.0.0", 0).addRoute("::", 0)
            .addDnsServer(EngineConfig.DNS4).addDnsServer(EngineConfig.DNS6)
            .setConfigureIntent(openApp()).establish()
        // establish() returns null when the app lacks VPN permission; this check turns that into a
        // failure that guardedReload catches.
        check(tun != null)
    }

    /**
     * Requires the engine to ask for the same 1500 MTU the builder set, and fails if no tunnel
     * exists.
     */
    fun tunDescriptor(options: TunOptions): Int {
        check(options.getMTU() == 1500)
        return checkNotNull(tun).fd
    }

    /**
     * The config is validated before it reaches the server, and healthy changes only if both steps
     * succeed.
     */
    private fun load(health: Boolean) {
        synchronized(engineLock) {
        check(!destroyed)
        val (profile, policy) = checkNotNull(snapshot)
        val config = EngineConfig.create(profile, policy, uids, health, password, null,
            policy.enabledFilters().associate { it.key to ContentBlocklistStore(this).initialPath(it.key) })
        Libbox.checkConfig(config)
        server!!.startOrReloadService(config, OverrideOptions())
        healthy = health
        }
    }

    /**
     * A healthy engine falls back to the plain configuration; if that reload fails, the service is
     * closed so the guarded tunnel carries nothing.
     */
    private fun guard(text: Int) {
        if (healthy) { healthy = false; if (runCatching { load(false) }.isFailure) runCatching { server?.closeService() } }
        publish(TunnelPhase.GUARDED, text)
    }
    private fun publish(phase: TunnelPhase, message: Int? = null) {
        if (destroyed) return
        TunnelRuntime.publish(phase, message); showNotification(phase)
    }
    private fun openApp() = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    /**
     * Calling startForeground again with the same id replaces the visible notification text.
     */
    private fun showNotification(phase: TunnelPhase) {
        if (destroyed) return
        startForeground(NOTIFICATION, NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stone).setContentTitle(getString(R.string.app_name))
            .setContentText(getString(when (phase) { TunnelPhase.CONNECTED -> R.string.vpn_connected; TunnelPhase.STARTING -> R.string.vpn_starting; else -> R.string.vpn_guarded }))
            .setContentIntent(openApp()).setOngoing(true).setSilent(true)
            .addAction(0, getString(R.string.disconnect), PendingIntent.getService(this, 1,
                Intent(this, SangVpnService::class.java).setAction(STOP), PendingIntent.FLAG_IMMUTABLE))
            .build())
    }

    /**
     * The generation bump drops pending health results; the engine, server and platform close
     * before the tunnel, and each close is isolated so one failure doesn't skip the rest.
     */
    private fun shutdown() {
        synchronized(engineLock) {
            generation.incrementAndGet(); snapshot = null
            runCatching { server?.closeService() }; runCatching { server?.close() }; server = null
            runCatching { platform?.close() }; platform = null
            runCatching { tun?.close() }; tun = null; healthy = false; exitIp = null; TunnelRuntime.publishTraffic(null)
            TunnelRuntime.publish(if (revoked) TunnelPhase.REVOKED else TunnelPhase.STOPPED)
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }
    /**
     * REVOKED is published at once; the consumer then runs shutdown, which publishes REVOKED again
     * because revoked is set.
     */
    override fun onRevoke() {
        revoked = true; generation.incrementAndGet(); commands.trySend(Command.Stop)
        TunnelRuntime.publish(TunnelPhase.REVOKED)
    }
    /**
     * Setting destroyed and cancelling the scope come first, so shutdown runs directly rather than
     * through the consumer.
     */
    override fun onDestroy() {
        if (accountService === this) accountService = null
        destroyed = true; scope.cancel(); shutdown(); unregisterReceiver(packages); super.onDestroy()
    }

    /**
     * Engine requests are routed into the same command channel as app requests.
     */
    override fun serviceStop() { commands.trySend(Command.Stop) }
    override fun serviceReload() { requestReload() }
    override fun writeDebugMessage(message: String) {}
    override fun getSystemProxyStatus() = SystemProxyStatus()
    /**
     * Platform operations this service does not provide fail with an exception.
     */
    override fun setSystemProxyEnabled(enabled: Boolean): Unit = throw IllegalStateException("Unsupported platform operation")
    override fun triggerNativeCrash(): Unit = throw IllegalStateException("Unsupported platform operation")
    override fun connectSSHAgent(): Int = throw IllegalStateException("Unsupported platform operation")
    companion object {
        private const val CHANNEL = "vpn"
        private const val NOTIFICATION = 1
        private const val STOP = "org.veldevel.STOP"
        @Volatile private var accountService: SangVpnService? = null
        fun start(context: Context) = ContextCompat.startForegroundService(context, Intent(context, SangVpnService::class.java))
        fun stop(context: Context) { context.startService(Intent(context, SangVpnService::class.java).setAction(STOP)) }
        // With no registered instance this returns true; once the instance is destroyed it returns
        // false; otherwise it returns the result of VpnService.protect.
        fun protectAccountSocket(fd: Int) = accountService?.let { !it.destroyed && it.protect(fd) } ?: true
    }
}
