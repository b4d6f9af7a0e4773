/*
 * Keeps reusable slot lambdas for the settings screens and their previews, each built once when
 * the object is first used. The preview lambdas come in pairs: each surface lambda passes its
 * matching content lambda as the Surface content. That content renders one screen with an empty
 * callback.
 */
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
internal object SettingsNavigationSingletons {

    /**
     * Having no receiver lets it fill plain slots such as a top bar navigation icon. The localized
     * description is what accessibility services announce.
     */
    internal val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }

    internal val languageTitle: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.language),
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * The trailing empty lambda gives SettingsScreen a no-op callback, so taps in the preview do
     * nothing.
     */
    internal val settingsPreviewContent: @Composable () -> Unit = @Composable {
        SettingsScreen { }
    }

    internal val settingsPreviewSurface: @Composable () -> Unit = @Composable {
        // settingsPreviewContent is declared above, so it is already set when this runs. Object
        // properties initialize in order, and a reference to a later one would see null here.
        Surface(
            content = settingsPreviewContent
        )
    }

    internal val splitPreviewContent: @Composable () -> Unit = @Composable {
        SplitTunnelingScreen { }
    }

    internal val splitPreviewSurface: @Composable () -> Unit = @Composable {
        Surface(
            content = splitPreviewContent
        )
    }

    internal val languagePreviewContent: @Composable () -> Unit = @Composable {
        LanguageScreen("") { }
    }

    /**
     * This follows the same nesting and ordering rule as the other preview surfaces, and draws the
     * theme's surface background behind the screen.
     */
    internal val languagePreviewSurface: @Composable () -> Unit = @Composable {
        Surface(
            content = languagePreviewContent
        )
    }
}
