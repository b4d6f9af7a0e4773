/*
 * Holds the domain rules screen's composable pieces as values of a single object, so each lambda
 * is built once when the object initializes and the same instance is reused on every call. The
 * pieces are headings, hint text, an icon and labels for screen slots. previewSurface and
 * previewContent together give a preview that wraps the screen, fed a sample policy, in a Surface.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.veldevel.policy.DomainRule
import org.veldevel.policy.Policy
import org.veldevel.policy.Route

// Shared composable lambdas for the domain rules screen and its preview.
internal object DomainRulesScreenSingletons {
    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
     */
    internal val title: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(
                id = R.string.domain_rules
            ),
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * The onSurfaceVariant color and bodySmall style set the hint apart from the headline-styled
     * title.
     */
    internal val routingHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.domain_routing_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * The localized content description gives accessibility services a spoken name for the delete
     * action.
     */
    internal val removeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(R.string.remove_rule)
        )
    }

    /**
     * The body reads previewContent only when invoked, after every initializer of this object
     * has run, so pointing at a property declared further down does not see null.
     */
    internal val previewSurface: @Composable () -> Unit = {
        Surface(content = previewContent)
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons.
     */
    internal val addRuleLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(
                id = R.string.add_rule
            )
        )
    }

    internal val domainFieldLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(
                id = R.string.rule_domain
            )
        )
    }

    /**
     * The sample policy holds one PROXY and one DIRECT rule, so both routes appear. The callbacks
     * ignore their arguments, so adding or removing in the preview changes nothing.
     */
    internal val previewContent: @Composable () -> Unit = {
        DomainRulesScreen(
            policy = Policy(
                domainRules = listOf(
                    DomainRule(
                        domain = "google.com",
                        route = Route.PROXY
                    ),
                    DomainRule(
                        domain = "sanjesh.org",
                        route = Route.DIRECT
                    )
                )
            ),
            onAdd = { _, _ ->  },
            onRemove = {}
        )
    }
}
