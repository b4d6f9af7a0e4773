/*
 * Holds ready-made composable lambdas for the content blocking screen's labels, headings and
 * notes, each showing one string resource through Text. Because they live as vals on a single
 * object, every caller gets the same lambda instance instead of a new one per call. The receiver
 * type of each lambda decides where it can be passed. The last two values show ContentBlockScreen
 * with a sample Policy for previews.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.veldevel.policy.Policy

object ContentBlockerScreenSingletons {
    /**
     * The RowScope receiver lets these labels be passed straight to row-shaped content slots, such
     * as button content.
     */
    val enableFilterLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.enable_filter))
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    val malwareConfirmBody: @Composable () -> Unit = {
        Text(stringResource(R.string.malware_confirm_body))
    }

    /**
     * The LazyItemScope receiver means this and the two notes are meant to be called inside lazy
     * list items.
     */
    val title: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.content_blocking),
            style = MaterialTheme.typography.headlineMedium,
        )
    }

    /**
     * Uses the same muted onSurfaceVariant color and bodySmall style as adFilterLimitsNote, so the
     * two notes look alike.
     */
    val filterUpdatesNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.content_filter_updates),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    val allowedDomainLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.allowed_domain))
    }

    val allowDomainLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.allow_domain))
    }

    val blockedDomainLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.blocked_domain))
    }

    val addDomainLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.add_domain))
    }

    val adFilterLimitsNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.ad_filter_limits),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Preview content: the screen with a sample policy and no-op callbacks.
    val previewContent: @Composable () -> Unit = {
        ContentBlockScreen(
            policy =
                Policy(
                    adBlocking = true,
                ),
            onEnabled = { _, _ -> },
            onBlock = {},
            onRemoveBlock = {},
            onAllow = {},
            onRemoveAllow = {},
        )
    }

    /**
     * The Surface gives the preview the theme's background and content color.
     */
    val previewSurface: @Composable () -> Unit = {
        Surface {
            previewContent()
        }
    }
}
