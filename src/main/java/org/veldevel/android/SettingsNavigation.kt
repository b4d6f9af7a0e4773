/*
 * Shows a two-level settings UI in Jetpack Compose, keyed by one saveable string holding the open
 * page's name. SettingsNavigation turns that name back into a SettingsPage. With no page it shows
 * the top-level menu; otherwise it shows a header with a back button above that page's screen.
 * Both menus share SettingsMenu, whose card taps call onOpen, which writes the page name into the
 * same state. Back actions write the parent's name, or null for the top menu. Policy edits go
 * straight to PolicyCommands method references, and language changes go through AppLanguage.
 */
package org.veldevel.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

@Composable
fun SettingsNavigation(state: AppState, commands: PolicyCommands) {
    // The open page is kept by name so it can be saved; null means the top-level menu.
    val pageState = rememberSaveable { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // This is recomputed from the saved name on every recomposition, so pageState is the only
    // record of which screen is open and survives configuration changes.
    val page = SettingsPage.restore(pageState.value)
    // Back is intercepted only while a page is open, so on the top menu the system back falls
    // through to outer handlers. For example, if APPS has parent SPLIT, back from APPS reopens the
    // split-tunneling menu.
    BackHandler(enabled = page != null) { pageState.value = page?.parent?.name }
    if (page == null) SettingsScreen(onOpen = { pageState.value = it.name }) else Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This does the same as the BackHandler above, so the on-screen and system back paths
            // stay in step.
            IconButton(
                onClick = { pageState.value = page.parent?.name },
                content = SettingsNavigationSingletons.backIcon,
            )
            // The header names the menu the user returns to rather than the page itself. Pages
            // under SPLIT show the split-tunneling title, and every other page shows the general
            // settings title.
            Text(
                stringResource(if (page.parent == SettingsPage.SPLIT) R.string.split_tunneling else R.string.settings),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // weight(1f) gives the body the height left under the header, so the LazyColumn screens
        // inside get a bounded height.
        Box(
            Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // A new page must get a branch here and also be added to one of the menu lists below,
            // or it cannot be reached.
            when (page) {
                SettingsPage.SPLIT -> SplitTunnelingScreen(onOpen = { pageState.value = it.name })
                SettingsPage.APPS -> AppsScreen(state, commands::appRule, commands::defaultRoute)
                SettingsPage.IP -> IpScreen(state.policy, commands::addIp, commands::removeIp)
                SettingsPage.DOMAINS -> DomainRulesScreen(
                    state.policy,
                    commands::addDomainRule,
                    commands::removeDomainRule,
                )
                SettingsPage.PROTECTION -> ProtectionScreen(state.policy)
                SettingsPage.CONTENT_BLOCKER -> ContentBlockScreen(
                    state.policy,
                    commands::contentFilter,
                    commands::addDomain,
                    commands::removeDomain,
                    commands::allowDomain,
                    commands::removeAllowedDomain,
                )
                // The current language is read from the context on each recomposition; selecting
                // an option hands its tag to AppLanguage.set.
                SettingsPage.LANGUAGE -> LanguageScreen(
                    selected = AppLanguage.current(context),
                    onSelect = { AppLanguage.set(context, it) },
                )
            }
        }
    }
}

@Composable
fun SettingsScreen(onOpen: (SettingsPage) -> Unit) {
    SettingsMenu(
        title = R.string.settings,
        pages = listOf(
            SettingsPage.SPLIT,
            SettingsPage.PROTECTION,
            SettingsPage.CONTENT_BLOCKER,
            SettingsPage.LANGUAGE,
        ),
        onOpen = onOpen,
    )
}

@Composable
fun SplitTunnelingScreen(onOpen: (SettingsPage) -> Unit) {
    SettingsMenu(
        title = R.string.split_tunneling,
        pages = listOf(SettingsPage.APPS, SettingsPage.IP, SettingsPage.DOMAINS),
        onOpen = onOpen,
    )
}

/**
 * Draws a headline from the title string resource, then one tappable card per page in list order.
 */
@Composable
private fun SettingsMenu(title: Int, pages: List<SettingsPage>, onOpen: (SettingsPage) -> Unit) = LazyColumn(
    Modifier.fillMaxSize(), contentPadding = PaddingValues(24.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp)
) {
    item { Text(stringResource(title), style = MaterialTheme.typography.headlineMedium) }
    for (page in pages) item {
        Card(onClick = { onOpen(page) }, modifier = Modifier.fillMaxWidth()) {
            Row(
                Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Pages with no drawable fall to null and get the Lock icon instead. PROTECTION in
                // the top menu is one such page, so it shows a lock.
                val icon = when (page) {
                    SettingsPage.SPLIT -> R.drawable.ic_split
                    SettingsPage.APPS -> R.drawable.ic_apps
                    SettingsPage.IP -> R.drawable.ic_network
                    SettingsPage.DOMAINS -> R.drawable.ic_domain
                    SettingsPage.CONTENT_BLOCKER -> R.drawable.ic_content_shield
                    SettingsPage.LANGUAGE -> R.drawable.ic_globe
                    else -> null
                }
                if (icon != null) {
                    Icon(
                        painterResource(icon), null, Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                } else {
                    Icon(Icons.Default.Lock, null, tint = MaterialTheme.colorScheme.primary)
                }
                // page.title is a string resource id, resolved here for the card label.
                Text(stringResource(page.title), style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/**
 * Lists a fixed set of language tags as radio cards and marks the one equal to selected.
 */
@Composable
fun LanguageScreen(selected: String, onSelect: (String) -> Unit) = LazyColumn(
    Modifier.fillMaxSize(), contentPadding = PaddingValues(24.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp)
) {
    item { Text(stringResource(R.string.language), style = MaterialTheme.typography.headlineMedium) }
    for ((language, label) in listOf(
        "" to R.string.language_system,
        "en" to R.string.language_english,
        "fa" to R.string.language_persian,
    )) item {
        Card {
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = selected == language,
                        role = Role.RadioButton,
                        onClick = { if (selected != language) onSelect(language) },
                    )
                    .padding(16.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                // onClick is null because the whole row handles the click through selectable. This
                // gives one click target and one radio-button semantics node instead of two.
                RadioButton(selected = selected == language, onClick = null)
                Text(
                    stringResource(label),
                    modifier = Modifier.padding(start = 12.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

/**
 * Renders the top-level menu in the app theme, with a no-op open callback.
 */
@Preview
@Composable
private fun SettingsPreview() = SangTheme { SettingsScreen(onOpen = {}) }

@Preview
@Composable
private fun SplitPreview() = SangTheme { SplitTunnelingScreen {} }

/**
 * Renders the language list with the fa option selected.
 */
@Preview
@Composable
private fun LanguagePreview() = SangTheme { LanguageScreen(selected = "fa", onSelect = {}) }
