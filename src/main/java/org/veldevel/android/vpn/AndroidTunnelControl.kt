package org.veldevel.android.vpn

import android.content.Context
import kotlinx.coroutines.flow.StateFlow
import org.veldevel.policy.TrafficSnapshot

/**
 * The tunnel as the app sees it: the service's published state and traffic, and the service's own
 * start and stop.
 */
class AndroidTunnelControl(private val context: Context) : TunnelControl {
    override val state: StateFlow<TunnelState> = TunnelRuntime.state
    override val traffic: StateFlow<TrafficSnapshot?> = TunnelRuntime.traffic
    override fun start() = SangVpnService.start(context)
    override fun stop() = SangVpnService.stop(context)
}
