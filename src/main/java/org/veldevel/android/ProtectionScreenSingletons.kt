/*
 * Stores fixed parts of the protection screen as composable lambdas: lazy list items, a RowScope
 * button label and a preview wrapper. The privacy card is split into a content lambda and a card
 * lambda that passes it, so the card's content slot gets the same object on every composition. The
 * preview chain runs from previewSurface to previewContent to ProtectionScreen with a default
 * Policy.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.veldevel.policy.Policy

// Shared composable lambdas of the protection screen and its preview.
object ProtectionScreenSingletons {
    internal val title: @Composable LazyItemScope.() -> Unit = {
        Heading(R.string.protection_title)
    }
    internal val previewNotice: @Composable LazyItemScope.() -> Unit = {
        PreviewNotice()
    }
    internal val vpnSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.vpn_settings))
    }
    /**
     * The 20 dp padding sits inside the card, and the 8 dp spacing separates the title from the
     * body text.
     */
    internal val privacyCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(stringResource(R.string.privacy_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.privacy_body), color = muted)
        }
    }
    internal val privacyCard: @Composable LazyItemScope.() -> Unit = {
        Card(content = privacyCardContent)
    }

    // Preview content: the protection screen with a default policy
    internal val previewContent: @Composable () -> Unit = {
        ProtectionScreen(Policy())
    }
    /**
     * The Surface gives the preview the theme's surface background and content colour.
     */
    internal val previewSurface: @Composable () -> Unit = {
        Surface(content = previewContent)
    }
}
