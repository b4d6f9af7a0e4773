/*
 * Lets callers start and stop the tunnel and observe its state and traffic.
 */
package org.veldevel.android.vpn

import kotlinx.coroutines.flow.StateFlow
import org.veldevel.policy.TrafficSnapshot

interface TunnelControl {
    val state: StateFlow<TunnelState>
    val traffic: StateFlow<TrafficSnapshot?>
    fun start()
    fun stop()
}
