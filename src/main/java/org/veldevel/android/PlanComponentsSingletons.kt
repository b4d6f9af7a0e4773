/*
 * Holds the plan button labels as stored composable lambdas for a RowScope content slot, so each
 * call site passes one shared object; the add and buy labels read string resources, while minus
 * and plus draw fixed signs.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Each lambda captures nothing, so one instance serves every composition.
 */
object PlanComponentsSingletons {
    internal val addSangLabel: @Composable RowScope.() -> Unit = {
            Text(stringResource(id = R.string.add_sang))
        }
    /**
     * The sign is the Unicode minus character, not an ASCII hyphen.
     */
    internal val minusLabel: @Composable RowScope.() -> Unit = {
            Text("−")
        }
    internal val plusLabel: @Composable RowScope.() -> Unit = {
            Text("+")
        }
    internal val buyLabel: @Composable RowScope.() -> Unit = {
            Text(stringResource(id = R.string.buy))
        }
}
