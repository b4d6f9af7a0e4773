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
object ComposableSingletonsProtectionScreen {
    internal val `lambda$-2128506357`: @Composable LazyItemScope.() -> Unit = {
        Heading(R.string.protection_title)
    }
    internal val `lambda$1648253876`: @Composable LazyItemScope.() -> Unit = {
        PreviewNotice()
    }
    internal val `lambda$903729849`: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.vpn_settings))
    }
    /**
     * Padding sits on the inner Column rather than the Card, so the card keeps its edges. The 8 dp
     * spacing applies only between title and body.
     */
    internal val `lambda$1639869888`: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(stringResource(R.string.privacy_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.privacy_body), color = muted)
        }
    }
    /**
     * Reuses the privacy card body above, so the text and 20 dp padding are defined once.
     */
    internal val `lambda$325074930`: @Composable LazyItemScope.() -> Unit = {
        Card(content = `lambda$1639869888`)
    }

    // Preview content: the protection screen with a default policy
    internal val `lambda$470895355`: @Composable () -> Unit = {
        ProtectionScreen(Policy())
    }
    internal val `lambda$-1063599626`: @Composable () -> Unit = {
        // The Surface supplies a background and content colour, so the preview renders text as
        // it would on screen.
        Surface(content = `lambda$470895355`)
    }
}
