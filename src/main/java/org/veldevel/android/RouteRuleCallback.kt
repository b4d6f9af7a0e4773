/*
 * Adapts the shared onRule callback for one app's route picker, resending that rule's current
 * sensitive flag with each new route.
 */
package org.veldevel.android

import org.veldevel.policy.AppRule
import org.veldevel.policy.Route

internal class RouteRuleCallback(
    private val onRule: (String, Route, Boolean) -> Unit,
    private val app: InstalledApp,
    private val rule: AppRule,
) : (Route) -> Unit {
    override fun invoke(route: Route) =
        onRule(app.packageName, route, rule.sensitive)
}
