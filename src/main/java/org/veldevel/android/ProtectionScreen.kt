/*
 * Builds the protection screen as one scrolling Compose list: a brand bar, a title, a kill-switch
 * card and a closing preview card. The kill-switch card reads the passed Policy only to count its
 * apps flagged sensitive, and shows that count as a pluralized line. Its button hands off to the
 * system VPN settings and falls back to a short toast if that launch throws. A preview renders the
 * screen inside SangTheme with a default Policy.
 */
package org.veldevel.android

import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import org.veldevel.policy.Policy

@Composable
fun ProtectionScreen(policy: Policy) {
    val context = LocalContext.current
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { Brandbar() }
        item { ScreenTitle() }
        item {
            Card {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A null contentDescription marks the lock icon as decorative, so
                    // accessibility services skip it.
                    Icon(Icons.Filled.Lock, contentDescription = null, tint = blue)
                    Text(stringResource(R.string.kill_switch), style = MaterialTheme.typography.titleLarge)
                    // The count is passed twice below: once to pick the plural form and once as
                    // the format argument. For example, 3 sensitive apps out of 5 give 3 for both.
                    val sensitiveCount = policy.apps.count { it.sensitive }
                    Text(
                        pluralStringResource(R.plurals.sensitive_count, sensitiveCount, sensitiveCount),
                        color = blue,
                    )
                    Text(stringResource(R.string.kill_body), color = muted, style = MaterialTheme.typography.bodyMedium)
                    Text(stringResource(R.string.lockdown_note), color = muted, style = MaterialTheme.typography.bodySmall)
                    OutlinedButton(onClick = {
                        runCatching {
                            context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                        }.onFailure {
                            Toast.makeText(context, R.string.settings_missing, Toast.LENGTH_SHORT).show()
                        }
                    }) { Text(stringResource(R.string.vpn_settings)) }
                }
            }
        }
        item { PreviewCard() }
    }
}

@Preview
@Composable
private fun ProtectionPreview() {
    SangTheme { ProtectionScreen(Policy()) }
}

// The screen's fixed pieces, kept in ProtectionScreenSingletons.
private val Brandbar = ProtectionScreenSingletons.previewNotice
/**
 * Each of these values is called like a composable function, one per list item above.
 */
private val ScreenTitle = ProtectionScreenSingletons.title
private val PreviewCard = ProtectionScreenSingletons.privacyCard
