/*
 * Adapts onRule for one app's sensitive switch, keeping the rule's current route while sending the
 * new flag.
 */
package org.veldevel.android

import org.veldevel.policy.AppRule
import org.veldevel.policy.Route

internal class SensitiveRuleCallback(
    private val onRule: (String, Route, Boolean) -> Unit,
    private val app: InstalledApp,
    private val rule: AppRule,
) : (Boolean) -> Unit {
    override fun invoke(sensitive: Boolean) =
        onRule(app.packageName, rule.route, sensitive)
}
