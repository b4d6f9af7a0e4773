/*
 * Immutable snapshot of the app's UI state; every field has a default, so AppState() means still
 * loading, with no profile, account or error and default policy, tunnel and shop values.
 */
package org.veldevel.android

import org.veldevel.android.account.AccountSession
import org.veldevel.android.vpn.TunnelState
import org.veldevel.policy.Policy
import org.veldevel.policy.VlessProfile

data class AppState(
    val profile: VlessProfile? = null,
    val policy: Policy = Policy(),
    val installed: List<InstalledApp> = emptyList(),
    val loading: Boolean = true,
    val error: Int? = null,
    val connection: TunnelState = TunnelState(),
    val account: AccountSession? = null,
    val accountBusy: Boolean = false,
    val preparing: Boolean = false,
    val shop: ShopState = ShopState(),
)
