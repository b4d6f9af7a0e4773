/*
 * Builds and holds the client's service objects. create wires the policy, profile, account, shop
 * and tunnel services from the application context, and both repositories share one AccountApi.
 * The installed-apps source is a lambda, so the package manager is queried anew each time it is
 * called rather than once at creation.
 */
package org.veldevel.android

import android.content.Context
import android.content.SharedPreferences
import org.veldevel.android.account.AccountApi
import org.veldevel.android.account.AccountRepository
import org.veldevel.android.account.AccountStore
import org.veldevel.android.subscription.ShopRepository
import org.veldevel.android.vpn.AndroidTunnelControl
import org.veldevel.android.vpn.TunnelControl

class ClientDependencies(
    val policy: PolicyStore,
    val profiles: ProfileVault,
    val accounts: AccountRepository,
    val shop: ShopRepository,
    val shopPreferences: SharedPreferences,
    val tunnel: TunnelControl,
    val installedApps: () -> List<InstalledApp>,
) {
    companion object {
        fun create(context: Context): ClientDependencies {
            // Every service gets the application context rather than the caller's Context; the !!
            // throws if it is null.
            val app = context.applicationContext!!
            // This one AccountApi serves both the account and shop repositories.
            val account = AccountApi(app)
            val policyStore = PolicyStore(app)
            val vault = ProfileVault(app)
            val accounts = AccountRepository(
                account,
                AccountStore(app)
            )
            val shop = ShopRepository(account)
            // A private preferences file named "shop", passed on separately from ShopRepository.
            val shopStore = app.getSharedPreferences("shop", Context.MODE_PRIVATE)
            val tunnel = AndroidTunnelControl(app)
            // Installed apps other than this one, one entry per package, sorted by label.
            val installed = {
                val packages = app.packageManager
                packages.getInstalledApplications(0).map {
                    InstalledApp(it.loadLabel(packages).toString(), it.packageName)
                }.filter { it.packageName != app.packageName }.distinctBy { it.packageName }.sortedBy { it.name.lowercase() }
            }
            return ClientDependencies(policyStore, vault, accounts, shop, shopStore, tunnel, installed)
        }
    }
}
