package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Each lambda captures nothing, so one instance serves every composition.
 */
object PlanComponentsSingletons {
    internal val `lambda$-1818970448`: @Composable RowScope.() -> Unit = {
            Text(stringResource(id = R.string.add_sang))
        }
    /**
     * The minus and plus labels are literal symbols, not string resources, so they are not
     * translated.
     */
    internal val `lambda$-87196289`: @Composable RowScope.() -> Unit = {
            Text("−")
        }
    internal val `lambda$1137066216`: @Composable RowScope.() -> Unit = {
            Text("+")
        }
    internal val `lambda$1249131432`: @Composable RowScope.() -> Unit = {
            Text(stringResource(id = R.string.buy))
        }
}
