package org.veldevel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Shared composable lambdas used by the settings navigation and its previews.
internal object ComposableSingletonsSettingsNavigation {

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the content description gives
     * screen readers a label.
     */
    internal val `lambda$-1416262884`: @Composable () -> Unit = @Composable {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }

    internal val `lambda$-571754836`: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.language),
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * The empty trailing lambda means nothing happens when the screen invokes it.
     */
    internal val `lambda$-839535105`: @Composable () -> Unit = @Composable {
        SettingsScreen { }
    }

    /**
     * Surface supplies the theme's background and content colours, which a bare screen composable
     * would lack.
     */
    internal val `lambda$1920937210`: @Composable () -> Unit = @Composable {
        Surface(
            content = `lambda$-839535105`
        )
    }

    internal val `lambda$-1882989876`: @Composable () -> Unit = @Composable {
        SplitTunnelingScreen { }
    }

    internal val `lambda$1213152689`: @Composable () -> Unit = @Composable {
        Surface(
            content = `lambda$-1882989876`
        )
    }

    /**
     * Takes a blank first argument and a no-op trailing lambda, so it renders standalone.
     */
    internal val `lambda$-861913110`: @Composable () -> Unit = @Composable {
        LanguageScreen("") { }
    }

    internal val `lambda$1898559205`: @Composable () -> Unit = @Composable {
        Surface(
            content = `lambda$-861913110`
        )
    }
}
