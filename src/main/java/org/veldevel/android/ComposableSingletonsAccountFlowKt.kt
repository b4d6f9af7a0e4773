package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

/**
 * Created once and shared so every recomposition reuses this dismiss label; key -268263463 matches
 * the name's _268263463.
 */
internal object `ComposableSingletons$AccountFlowKt` {
  internal val `lambda$_268263463`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -268263463,
      false,
      @Composable fun RowScope.() {
        Text(stringResource(R.string.dismiss))
      }) as @Composable RowScope.() -> Unit
}
