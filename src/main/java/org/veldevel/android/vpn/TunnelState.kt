/*
 * A phase plus an optional error code; active covers STARTING, GUARDED and CONNECTED.
 */
package org.veldevel.android.vpn

data class TunnelState(val phase: TunnelPhase = TunnelPhase.STOPPED, val error: Int? = null) {
    val active: Boolean get() = phase == TunnelPhase.STARTING || phase == TunnelPhase.GUARDED || phase == TunnelPhase.CONNECTED
}
