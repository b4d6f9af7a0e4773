/*
 * Holds the app's screen state in one StateFlow and passes user actions on to account, shop and
 * policy controllers, which all write into the same mutable flow. At construction it mirrors the
 * tunnel state into that flow. Off the main thread it loads the saved policy, the imported profile
 * and the stored session. It loads the installed app list in a separate coroutine and starts a
 * refresh loop that runs once a minute. Connect and profile actions choose between a direct tunnel
 * start and the account path, based on managed mode and whether a session exists. Failures in this
 * class's own work appear as string resource ids in AppState.error.
 */
package org.veldevel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.veldevel.android.account.AccountController
import org.veldevel.android.subscription.ShopController
import org.veldevel.android.subscription.PurchaseOrder
import org.veldevel.policy.ContentFilter
import org.veldevel.policy.DomainRule
import org.veldevel.policy.IpRule
import org.veldevel.policy.Policy
import org.veldevel.policy.Route
import org.veldevel.policy.TrafficSnapshot
import org.veldevel.policy.VlessImporter

class AppModel @JvmOverloads constructor(
    application: Application,
    private val dependencies: ClientDependencies = ClientDependencies.create(application),
) : AndroidViewModel(application) {
    /**
     * The first state sets only the display currency, which is null when none is saved. Every
     * other field keeps its AppState default until the initial load below replaces it.
     */
    private val mutable = MutableStateFlow(
        AppState(shop = ShopState(
            displayCurrency = dependencies.shopPreferences.getString(SHOP_CURRENCY, null)))
    )
    val state: StateFlow<AppState> = mutable.asStateFlow()
    val traffic: StateFlow<TrafficSnapshot?> = dependencies.tunnel.traffic

    /**
     * Property initializers run in declaration order, so account must come before shop and policy.
     * Both of those receive it: the shop takes the controller itself, and the policy takes a
     * callback that calls account.reloadIfActive.
     */
    private val account = AccountController(viewModelScope, mutable, dependencies.accounts, dependencies.tunnel)
    private val shop = ShopController(viewModelScope, mutable, dependencies.shop, account, dependencies.shopPreferences)
    private val policy = PolicyController(viewModelScope, mutable, dependencies.policy) { account.reloadIfActive() }
    /**
     * setForeground writes this flag, and the refresh loop reads it.
     */
    private var foreground = false

    init {
        // Keeps AppState.connection in step with the engine for as long as the view model lives.
        viewModelScope.launch { dependencies.tunnel.state.collect { st -> mutable.update { it.copy(connection = st) } } }
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                // Each read is wrapped on its own, so a failed policy read still lets the profile
                // load, and the reverse. A null profile read gives a null profile with no error.
                val policyRead = runCatching { dependencies.policy.read() }
                val profileRead = runCatching { dependencies.profiles.read()?.let(VlessImporter::parse) }
                AppState(
                    profile = profileRead.getOrNull(),
                    policy = policyRead.getOrDefault(Policy()),
                    installed = emptyList(),
                    loading = false,
                    error = if (policyRead.isFailure || profileRead.isFailure) R.string.load_failed else null,
                )
            }
            // A failed session read, other than cancellation, is treated as signed out and never
            // sets an error.
            val restoredSession = try {
                dependencies.accounts.read()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // installed and shop are taken from the current state because the app-list coroutine
            // and shop actions may already have filled them. An earlier error survives only when
            // this load produced none. connection is re-read because the collector may have
            // changed it meanwhile.
            mutable.update {
                loaded.copy(
                    installed = it.installed,
                    error = loaded.error ?: it.error,
                    connection = dependencies.tunnel.state.value,
                    account = restoredSession,
                    shop = it.shop,
                )
            }
            // The account is refreshed only when a session was actually restored.
            if (restoredSession != null) refreshAccount()
        }
        viewModelScope.launch {
            // This load runs alongside the first one. On failure the list is empty and load_failed
            // replaces any current error.
            val installed = withContext(Dispatchers.IO) { runCatching { dependencies.installedApps() } }
            mutable.update { it.copy(installed = installed.getOrDefault(emptyList()), error = if (installed.isFailure) R.string.load_failed else it.error) }
        }
        viewModelScope.launch {
            // Every 60 seconds the account is refreshed, but only when signed in and either in the
            // foreground or with the tunnel active. The loop ends when viewModelScope is
            // cancelled, because delay is cancellable.
            while (true) {
                delay(60_000)
                if (mutable.value.account != null && (foreground || dependencies.tunnel.state.value.active)) refreshAccount()
            }
        }
    }

    val policyCommands: PolicyCommands
        get() = policy

    fun setForeground(value: Boolean) {
        foreground = value
        // Coming back to the foreground with a session refreshes at once, instead of waiting for
        // the next tick of the loop.
        if (value && mutable.value.account != null) refreshAccount()
    }

    fun signIn(username: String, password: String) = account.signIn(username, password)
    fun signUp(username: String, password: String, email: String) = account.signUp(username, password, email)
    fun refreshAccount() = account.refresh()
    fun selectServer(id: String) = account.selectServer(id)
    fun signOut() = account.signOut()
    fun connect() {
        // With no account and no managed mode the imported profile is started directly; the
        // service reads it from the ProfileVault.
        if (!dependencies.accounts.managed && mutable.value.account == null) dependencies.tunnel.start() else account.connect()
    }

    fun disconnect() {
        // A stop failure is not rethrown; it becomes vpn_engine_failed in the state.
        runCatching { dependencies.tunnel.stop() }
            .onFailure { mutable.update { value -> value.copy(error = R.string.vpn_engine_failed) } }
    }

    fun clearError() = mutable.update { it.copy(error = null) }
    fun consentDenied() = mutable.update { it.copy(error = R.string.vpn_consent_denied) }

    /* Storefront actions delegate to the shop controller. */
    fun loadShop() = shop.load()
    fun quote(gb: Int, seats: Int, months: Int) = shop.quote(gb, seats, months)
    fun buy(order: PurchaseOrder) = shop.buy(order)
    fun createInvoice(chain: String, sang: Long) = shop.createInvoice(chain, sang)
    fun redeem(code: String) = shop.redeem(code)
    fun clearRedeemed() = shop.clearRedeemed()
    fun consumeOpenInvoice() = shop.consumeOpenInvoice()
    fun refreshInvoice(id: String) = shop.refreshInvoice(id)
    fun cancelInvoice(id: String) = shop.cancelInvoice(id)
    fun setDisplayCurrency(code: String?) = shop.setDisplayCurrency(code)
    fun clearNotice() = shop.clearNotice()

    /* Policy editing delegates to the policy controller. */
    fun appRule(packageName: String, route: Route, sensitive: Boolean) = policy.appRule(packageName, route, sensitive)
    fun defaultRoute(route: Route) = policy.defaultRoute(route)
    fun addIp(raw: String, route: Route) = policy.addIp(raw, route)
    fun removeIp(rule: IpRule) = policy.removeIp(rule)
    fun addDomainRule(raw: String, route: Route) = policy.addDomainRule(raw, route)
    fun removeDomainRule(rule: DomainRule) = policy.removeDomainRule(rule)
    fun contentFilter(filter: ContentFilter, enabled: Boolean) = policy.contentFilter(filter, enabled)
    fun addDomain(raw: String) = policy.addDomain(raw)
    fun removeDomain(domain: String) = policy.removeDomain(domain)
    fun allowDomain(raw: String) = policy.allowDomain(raw)
    fun removeAllowedDomain(domain: String) = policy.removeAllowedDomain(domain)

    fun importProfile(raw: String) {
        // In managed mode an import is ignored and no error is set.
        if (dependencies.accounts.managed) return
        viewModelScope.launch {
            try {
                val profile = withContext(Dispatchers.IO) {
                    // The trimmed text is written only after parsing succeeds. A parse or write
                    // failure leaves the state's profile unchanged and sets import_failed.
                    VlessImporter.parse(raw).also { dependencies.profiles.write(raw.trim()) }
                }
                mutable.update { it.copy(profile = profile, error = null) }
                // After the profile changes, an active account connection is reloaded.
                account.reloadIfActive()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mutable.update { it.copy(error = R.string.import_failed) }
            }
        }
    }

    fun deleteProfile() {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { dependencies.profiles.delete() }
                mutable.update { it.copy(profile = null) }
                // If the delete fails, the state keeps the old profile and save_failed is shown.
                account.reloadIfActive()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mutable.update { it.copy(error = R.string.save_failed) }
            }
        }
    }

    companion object { private const val SHOP_CURRENCY = "display_currency" }
}
