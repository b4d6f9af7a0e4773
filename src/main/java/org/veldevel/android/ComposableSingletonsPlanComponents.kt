package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

/**
 * Each lambda captures nothing, so one instance serves every composition. The cast is unchecked
 * because the returned lambda type is generic.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$PlanComponentsKt` {
    internal val `lambda$-1818970448`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1818970448,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(id = R.string.add_sang))
        },
    ) as @Composable RowScope.() -> Unit
    /**
     * The minus and plus labels are literal symbols, not string resources, so they are not
     * translated.
     */
    internal val `lambda$-87196289`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -87196289,
        false,
        @Composable { _: RowScope ->
            Text("−")
        },
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$1137066216`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1137066216,
        false,
        @Composable { _: RowScope ->
            Text("+")
        },
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$1249131432`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1249131432,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(id = R.string.buy))
        },
    ) as @Composable RowScope.() -> Unit
}
