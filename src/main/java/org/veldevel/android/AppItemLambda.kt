/*
 * Draws one rounded card per installed app in a lazy list, finding each app's rule in the current
 * policy and handing it to the card content with two callbacks built on the same onRule.
 */
package org.veldevel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.veldevel.policy.AppRule
import org.veldevel.policy.Route

class AppItemLambda(
    private val items: List<InstalledApp>,
    private val state: AppState,
    private val onRule: (String, Route, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be inside items, or the lookup throws.
        val item = items[index]
        // Apps without an explicit rule fall back to the policy's default route.
        val rule =
            state.policy.apps.firstOrNull { it.packageName == item.packageName }
                ?: AppRule(item.packageName, state.policy.defaultRoute)
        Card(shape = RoundedCornerShape(20.dp)) {
            // Both callbacks get the rule found above, including a fallback rule not stored in the
            // policy.
            AppCardContent(item, rule, RouteRuleCallback(onRule, item, rule), SensitiveRuleCallback(onRule, item, rule))
        }
    }
}
