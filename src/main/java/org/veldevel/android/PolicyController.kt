/*
 * Turns UI commands into edits of the shared policy. Raw text is parsed first, and a parse failure
 * only sets an error message. Valid input becomes a lambda handed to mutate, which launches a
 * coroutine. Holding the lock, that coroutine applies the lambda to the current policy and saves
 * the result. Only after a successful save does it publish the new policy and call reload.
 */
package org.veldevel.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.veldevel.policy.AppRule
import org.veldevel.policy.Cidr
import org.veldevel.policy.ContentFilter
import org.veldevel.policy.DomainName
import org.veldevel.policy.DomainRule
import org.veldevel.policy.IpRule
import org.veldevel.policy.Policy
import org.veldevel.policy.Route

/**
 * Applies every change to the policy under a single [Mutex], writes it to the store on the IO
 * dispatcher and publishes the result to [state].
 */
class PolicyController(
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<AppState>,
    private val store: PolicyStore,
    private val reload: () -> Unit,
) : PolicyCommands {
    /**
     * Makes the whole read, save and publish sequence one step, so two launched changes cannot
     * both read the same policy and have the later save drop the earlier edit.
     */
    private val writes = Mutex()

    /**
     * The rule for this package is dropped, then re-added, so each package keeps at most one rule
     * and the updated one moves to the end of the list.
     */
    override fun appRule(packageName: String, route: Route, sensitive: Boolean) = mutate {
        copy(apps = apps.filter { it.packageName != packageName } + AppRule(packageName, route, sensitive))
    }

    override fun addIp(raw: String, route: Route) {
        val parsed = runCatching { Cidr.parse(raw) }.getOrNull() ?: return error(R.string.ip_invalid)
        // Matches are found by the string form of the parsed CIDR, so re-adding an existing range
        // replaces its route instead of adding a duplicate.
        mutate { copy(ips = ips.filterNot { it.cidr.toString() == parsed.toString() } + IpRule(parsed, route)) }
    }

    override fun removeIp(rule: IpRule) = mutate { copy(ips = ips - rule) }

    override fun addDomainRule(raw: String, route: Route) {
        val domain = runCatching { DomainName.parse(raw) }.getOrNull() ?: return error(R.string.domain_invalid)
        mutate { copy(domainRules = domainRules.filter { it.domain != domain } + DomainRule(domain, route)) }
    }

    override fun removeDomainRule(rule: DomainRule) = mutate { copy(domainRules = domainRules - rule) }

    override fun defaultRoute(route: Route) = mutate { copy(defaultRoute = route) }

    override fun contentFilter(filter: ContentFilter, enabled: Boolean) = mutate {
        // ADS is kept as the separate adBlocking flag rather than in contentFilters; every other
        // filter is added to or removed from that collection.
        if (filter == ContentFilter.ADS) copy(adBlocking = enabled)
        else copy(contentFilters = if (enabled) contentFilters + filter else contentFilters - filter)
    }


    override fun addDomain(raw: String) {
        val host = runCatching { DomainName.parse(raw) }.getOrNull() ?: return error(R.string.domain_invalid)
        mutate { copy(blockedDomains = blockedDomains + host) }
    }

    override fun removeDomain(domain: String) = mutate {
        copy(blockedDomains = blockedDomains - domain)
    }

    override fun allowDomain(raw: String) {
        val host = runCatching { DomainName.parse(raw) }.getOrNull() ?: return error(R.string.domain_invalid)
        mutate { copy(allowedDomains = allowedDomains + host) }
    }

    override fun removeAllowedDomain(domain: String) = mutate {
        copy(allowedDomains = allowedDomains - domain)
    }

    private fun mutate(change: Policy.() -> Policy) {
        scope.launch {
            writes.withLock {
                // The policy is read inside the lock, so each queued change builds on the result
                // of the one before it.
                val updated = state.value.policy.change()
                runCatching { withContext(Dispatchers.IO) { store.write(updated) } }
                    .onSuccess {
                        // A successful save also clears any earlier error message.
                        state.update { it.copy(policy = updated, error = null) }
                        reload()
                    }
                    .onFailure { failure ->
                        if (failure is CancellationException) throw failure
                        error(R.string.save_failed)
                    }
            }
        }
    }

    /**
     * message is a string resource id; the policy stays unchanged.
     */
    private fun error(message: Int) =
        state.update { it.copy(error = message) }
}
