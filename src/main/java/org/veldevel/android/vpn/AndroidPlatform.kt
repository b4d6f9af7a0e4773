package org.veldevel.android.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions

/**
 * What the engine asks of Android: the service's tun, direct DNS over the current physical network,
 * and a watch on that network whose changes reload the engine.
 */
class AndroidPlatform(private val service: SangVpnService, private val reload: () -> Unit) : PlatformInterface {
    private val connectivity = service.getSystemService(ConnectivityManager::class.java)
    @Volatile private var network: Network? = null
    private var last: Network? = null
    private var watching = false
    private val watch = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(available: Network) {
            network = available
            // The first network seen is the one the engine started on; only a later one reloads.
            if (last != null && last != available) reload()
            last = available
        }
        override fun onLost(lost: Network) { if (network == lost) network = null }
    }

    override fun openTun(options: TunOptions): Int = service.tunDescriptor(options)

    override fun localDNSTransport(): LocalDNSTransport = NetworkDnsTransport { network }

    /** Watches the best non-VPN network (the tunnel itself is the default one while it runs). */
    @Synchronized
    override fun startDefaultInterfaceMonitor() {
        if (watching) return
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build()
        if (Build.VERSION.SDK_INT >= 31) connectivity.registerBestMatchingNetworkCallback(request, watch, Handler(Looper.getMainLooper()))
        else connectivity.registerDefaultNetworkCallback(watch)
        watching = true
    }

    @Synchronized
    fun close() {
        if (watching) runCatching { connectivity.unregisterNetworkCallback(watch) }
        watching = false; network = null; last = null
    }
}
