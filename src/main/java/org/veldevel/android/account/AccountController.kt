/*
 * Drives account actions through AccountRepository, publishes their results into the shared
 * AppState flow, and starts or stops the tunnel when the account changes. User actions go through
 * perform, which lets only one run at a time, cancels any background refresh and runs the action
 * under a mutex. Background refresh fetches outside the lock and applies its result under the lock
 * only if no foreground action has replaced the session in the meantime. connect needs the order
 * refresh, provision, tunnel start.
 */
package org.veldevel.android.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.veldevel.android.AppState
import org.veldevel.android.R
import org.veldevel.android.ShopState
import org.veldevel.android.vpn.TunnelControl

/** Keeps catalog, currencies and display currency; every other field returns to its default. */
internal fun ShopState.withoutPersonalData() =
    ShopState(catalog, currencies, displayCurrency)

class AccountController(
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<AppState>,
    private val repository: AccountRepository,
    private val tunnel: TunnelControl
) {
    // Serializes foreground action bodies with the point where a background refresh applies its
    // result.
    private val operations = Mutex()
    private var refreshJob: Job? = null
    // Set as soon as perform accepts an action and cleared in its completion handler; both refresh
    // and its result check read it.
    private var foregroundOperation = false

    fun perform(preparing: Boolean = false, operation: suspend () -> Unit) {
        // A call made while another action is running is dropped, not queued.
        if (foregroundOperation) return
        foregroundOperation = true
        // Cancels a pending refresh so it cannot overwrite the action's result.
        refreshJob?.cancel()
        state.update {
            it.copy(
                accountBusy = true,
                preparing = preparing,
                error = null
            )
        }
        scope.launch {
            try {
                operations.withLock { operation() }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                fail(error)
            }
        }.invokeOnCompletion {
            state.update { it.copy(accountBusy = false, preparing = false) }
            foregroundOperation = false
        }
    }

    // For an unauthorized failure, clears the stored session, the account and personal shop data,
    // and starts the tunnel again if it is active. Any failure then sets an error: an
    // AccountFailure shows its own resource, and anything else, such as IllegalStateException,
    // shows account_network_error.
    suspend fun fail(error: Exception) {
        if (error is CancellationException) throw error
        if ((error as? AccountFailure)?.unauthorized == true) {
            repository.invalidate()
            state.update {
                it.copy(account = null, shop = it.shop.withoutPersonalData())
            }
            if (tunnel.state.value.active) tunnel.start()
        }
        state.update {
            it.copy(
                error = (error as? AccountFailure)?.resource
                    ?: R.string.account_network_error
            )
        }
    }

    fun signIn(username: String, password: String) = perform {
        val session = repository.login(username.trim(), password)
        state.update { it.copy(account = session) }
        // Restarts a running tunnel after the account changes.
        reloadIfActive()
    }

    fun signUp(username: String, password: String, email: String) = perform {
        val session = repository.signup(username, password, email)
        state.update { it.copy(account = session) }
        reloadIfActive()
        // The signup session has no servers, so this refresh fills in the list and a default
        // selection.
        state.update { it.copy(account = repository.refresh(session)) }
    }

    fun refresh() {
        if (foregroundOperation || refreshJob?.isActive == true) return
        val session = state.value.account ?: return
        refreshJob = scope.launch {
            try {
                // The network fetch happens before taking the lock, so a foreground action may
                // start meanwhile; the identity check below catches that case.
                val refreshed = repository.fetchRefresh(session)
                operations.withLock {
                    // Only apply the result if no foreground operation replaced the session meanwhile.
                    if (!foregroundOperation && state.value.account === session) {
                        saveSession(refreshed)
                        // A user who is no longer eligible gets a running tunnel restarted.
                        if (!refreshed.user.eligible) reloadIfActive()
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only an unauthorized error on an unchanged session reaches fail; other refresh
                // errors are dropped without a message.
                operations.withLock {
                    if (!foregroundOperation && state.value.account === session &&
                        (error as? AccountFailure)?.unauthorized == true
                    ) {
                        fail(error)
                    }
                }
            }
        }
    }

    // Persists first, then publishes.
    suspend fun saveSession(session: AccountSession) {
        repository.save(session)
        state.update { it.copy(account = session) }
    }

    fun selectServer(id: String) = perform {
        // Changing server while the tunnel is active throws, and fail shows it as a network error.
        check(!tunnel.state.value.active)
        val account = state.value.account ?: return@perform
        require(account.servers.any { it.id == id && it.ready })
        // Clears the URI because it was provisioned for the previously selected server.
        saveSession(account.with(selectedId = id, uri = null))
    }

    fun signOut() = perform {
        val account = state.value.account
        repository.logout(account)
        if (tunnel.state.value.active) tunnel.stop()
        state.update {
            it.copy(account = null, shop = it.shop.withoutPersonalData())
        }
    }

    fun connect() {
        if (state.value.account == null) {
            // Sets the error directly without going through perform, so no busy state appears.
            state.update { it.copy(error = R.string.session_expired) }
            return
        }
        perform(preparing = true) {
            // Refreshes first so the selection and its ready flag are current, since provision
            // rejects a missing or unready server.
            val session = repository.refresh(checkNotNull(state.value.account))
            state.update { it.copy(account = session) }
            val provisioned = repository.provision(session)
            state.update { it.copy(account = provisioned) }
            tunnel.start()
        }
    }

    fun reloadIfActive() {
        if (tunnel.state.value.active) tunnel.start()
    }
}
