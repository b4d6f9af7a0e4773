/*
 * Shows the per-app routing list: a default-route picker, a search filter, and one card per
 * installed app with its route and sensitive switch. Nothing here changes policy itself; edits
 * leave through onDefault for the default route and through onRule for one app's whole rule. Each
 * card's rule comes from Policy.ruleFor. The two callback classes wrap onRule so that changing one
 * field resends the other unchanged.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import org.veldevel.policy.AppRule
import org.veldevel.policy.Policy
import org.veldevel.policy.Route

@Composable
fun AppsScreen(
    state: AppState,
    onRule: (String, Route, Boolean) -> Unit,
    onDefault: (Route) -> Unit,
) {
    // The filter text survives recomposition and saved-state restoration. It starts empty, and
    // every string contains the empty string, so all installed apps show until the user types.
    var query by rememberSaveable { mutableStateOf("") }
    // This list is recomputed on every recomposition. It matches the name or the package, ignoring
    // case, so the query "MAP" keeps an app whose package is com.example.maps even if its name
    // lacks those letters.
    val visible = state.installed.filter { app ->
        app.name.contains(query, ignoreCase = true) ||
            app.packageName.contains(query, ignoreCase = true)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            AppsIntro()
        }
        item {
            Card {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        stringResource(R.string.default_route),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Changes to the default go straight to onDefault. Apps with no rule of their
                    // own follow it, because ruleFor falls back to defaultRoute.
                    RoutePicker(state.policy.defaultRoute, onDefault)
                }
            }
        }
        item {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { AppsSearchLabel() },
                leadingIcon = { AppsSearchIcon() },
                singleLine = true,
            )
        }
        item {
            AppsDivider()
        }
        // The loading row is added alongside any app rows already in the list, not instead of
        // them.
        if (state.loading) {
            item {
                AppsLoading()
            }
        }
        // The check on loading keeps the empty message from appearing while the list is still
        // loading.
        if (!state.loading && visible.isEmpty()) {
            item {
                AppsEmpty()
            }
        }
        // Package names serve as item keys, so each must be unique in the installed list. Keyed
        // items keep their row identity as the filter adds or removes apps.
        items(
            visible,
            key = { it.packageName },
        ) { app ->
            val rule = state.policy.ruleFor(app.packageName)
            // Both callbacks capture this rule. A route change resends the current sensitive flag,
            // and a switch toggle resends the current route, which for an app without its own rule
            // is the default one.
            InstalledAppRow(
                app = app,
                rule = rule,
                onRoute = RouteRuleCallback(onRule, app, rule),
                onSensitive = SensitiveRuleCallback(onRule, app, rule),
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun AppsPreview() {
    SangTheme {
        AppsScreenSingletons.previewSurface()
    }
}

// The screen's fixed pieces, kept in AppsScreenSingletons.
private val AppsIntro = AppsScreenSingletons.intro
private val AppsSearchLabel = AppsScreenSingletons.searchLabel
private val AppsSearchIcon = AppsScreenSingletons.searchIcon
private val AppsDivider = AppsScreenSingletons.visibilityNote
private val AppsLoading = AppsScreenSingletons.loading
private val AppsEmpty = AppsScreenSingletons.empty

/** The app's own rule, or one with the default route when it has none. */
internal fun Policy.ruleFor(packageName: String): AppRule =
    apps.firstOrNull { it.packageName == packageName } ?: AppRule(packageName, defaultRoute)

/** One app's card: its route and its sensitive flag. */
@Composable
internal fun InstalledAppRow(app: InstalledApp, rule: AppRule, onRoute: (Route) -> Unit, onSensitive: (Boolean) -> Unit) {
    Card(shape = RoundedCornerShape(20.dp)) {
        AppCardContent(app, rule, onRoute, onSensitive)
    }
}

@Composable
internal fun AppCardContent(app: InstalledApp, rule: AppRule, onRoute: (Route) -> Unit, onSensitive: (Boolean) -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(app.name, style = MaterialTheme.typography.titleMedium)
        LtrText(app.packageName, MaterialTheme.colorScheme.onSurfaceVariant)
        RoutePicker(rule.route, onRoute)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.sensitive), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.sensitive_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The tag embeds the package name so a test can pick out one app's switch among many.
            Switch(checked = rule.sensitive, onCheckedChange = onSensitive, modifier = Modifier.testTag("sensitive:${app.packageName}"))
        }
    }
}
