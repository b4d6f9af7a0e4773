/*
 * Holds tunnel state and traffic process-wide. The publish methods overwrite the private
 * MutableStateFlows, and readers get read-only views.
 */
package org.veldevel.android.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.veldevel.policy.TrafficSnapshot

internal object TunnelRuntime {
    private val mutable = MutableStateFlow(TunnelState())
    val state = mutable.asStateFlow()
    private val mutableTraffic = MutableStateFlow<TrafficSnapshot?>(null)
    val traffic = mutableTraffic.asStateFlow()
    /**
     * Volatile so a failure written on one thread is seen by readers on others.
     */
    @Volatile
    internal var failure: String? = null

    fun publish(phase: TunnelPhase, error: Int? = null) {
        mutable.value = TunnelState(phase, error)
    }

    fun publishTraffic(snapshot: TrafficSnapshot?) {
        mutableTraffic.value = snapshot
    }
}
