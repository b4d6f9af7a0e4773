/*
 * Lifecycle phases a tunnel reports through TunnelState.
 */
package org.veldevel.android.vpn

enum class TunnelPhase { STOPPED, STARTING, GUARDED, CONNECTED, REVOKED }
