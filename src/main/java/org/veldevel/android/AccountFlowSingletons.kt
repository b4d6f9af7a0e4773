package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Created once and shared so every recomposition reuses this dismiss label.
 */
internal object AccountFlowSingletons {
  internal val dismissLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dismiss))
      }
}
