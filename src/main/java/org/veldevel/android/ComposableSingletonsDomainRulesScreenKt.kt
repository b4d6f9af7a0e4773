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
internal object ComposableSingletonsDomainRulesScreen {
    internal val `lambda$566213588`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(
                id = R.string.domain_rules
            ),
            style = MaterialTheme.typography.headlineMedium
        )
    }

    internal val `lambda$-580980324`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.domain_routing_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * The content description gives this text-less icon a label for screen readers.
     */
    internal val `lambda$-334945717`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(R.string.remove_rule)
        )
    }

    /**
     * The body reads `lambda$1873105189` only when invoked, after every initializer of this object
     * has run, so pointing at a property declared further down does not see null.
     */
    internal val `lambda$397210976`: @Composable () -> Unit = {
        Surface(content = `lambda$1873105189`)
    }

    internal val `lambda$1269377637`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(
                id = R.string.add_rule
            )
        )
    }

    internal val `lambda$1371103099`: @Composable () -> Unit = {
        Text(
            text = stringResource(
                id = R.string.rule_domain
            )
        )
    }

    /**
     * The sample policy holds one rule per route, PROXY and DIRECT, so both kinds render. The
     * callbacks do nothing, so adding or removing leaves the list unchanged.
     */
    internal val `lambda$1873105189`: @Composable () -> Unit = {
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
