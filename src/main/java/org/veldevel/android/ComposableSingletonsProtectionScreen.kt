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
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.veldevel.policy.Policy

/**
 * The first argument repeats the number in the property name and serves as the lambda's group key.
 * The false flag leaves it untracked.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ProtectionScreenKt` {
    internal val `lambda$-2128506357`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        -2128506357,
        false,
        @Composable { _: LazyItemScope ->
            Heading(R.string.protection_title)
        },
    ) as @Composable LazyItemScope.() -> Unit
    internal val `lambda$1648253876`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        1648253876,
        false,
        @Composable { _: LazyItemScope ->
            PreviewNotice()
        },
    ) as @Composable LazyItemScope.() -> Unit
    internal val `lambda$903729849`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        903729849,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(id = R.string.vpn_settings))
        },
    ) as @Composable RowScope.() -> Unit
    /**
     * Padding sits on the inner Column rather than the Card, so the card keeps its edges. The 8 dp
     * spacing applies only between title and body.
     */
    internal val `lambda$1639869888`: @Composable ColumnScope.() -> Unit = composableLambdaInstance(
        1639869888,
        false,
        @Composable { _: ColumnScope ->
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(stringResource(R.string.privacy_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.privacy_body), color = muted)
            }
        },
    ) as @Composable ColumnScope.() -> Unit
    /**
     * Reuses the privacy card body above, so the text and 20 dp padding are defined once.
     */
    internal val `lambda$325074930`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        325074930,
        false,
        @Composable { _: LazyItemScope ->
            Card(content = `lambda$1639869888`)
        },
    ) as @Composable LazyItemScope.() -> Unit

    // Preview content: the protection screen with a default policy
    internal val `lambda$470895355`: @Composable () -> Unit = composableLambdaInstance(
        470895355,
        false,
        @Composable {
            ProtectionScreen(Policy())
        },
    ) as @Composable () -> Unit
    internal val `lambda$-1063599626`: @Composable () -> Unit = composableLambdaInstance(
        -1063599626,
        false,
        @Composable {
            // The Surface supplies a background and content colour, so the preview renders text as
            // it would on screen.
            Surface(content = `lambda$470895355`)
        },
    ) as @Composable () -> Unit
}
