package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

import org.veldevel.android.account.AccountSession
import org.veldevel.android.account.AccountUser

/**
 * Each label lambda here is built once and reused across compositions; a leading underscore in a
 * name stands for a minus sign in its key.
 */
internal object `ComposableSingletons$AccountScreenKt` {
  /**
   * Only this entry takes a LazyItemScope receiver, so it goes in a lazy list as a headlineMedium
   * heading.
   */
  internal val `lambda$2144409876`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
      2144409876,
      false,
      @Composable fun LazyItemScope.() {
        Text(
          text = stringResource(R.string.account),
          style = MaterialTheme.typography.headlineMedium,
        )
      }
  ) as @Composable LazyItemScope.() -> Unit

  internal val `lambda$491549828`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      491549828,
      false,
      @Composable fun RowScope.() {
        Text(stringResource(R.string.manage_subscription))
      }
  ) as @Composable RowScope.() -> Unit

  internal val `lambda$916484290`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      916484290,
      false,
      @Composable fun RowScope.() {
        Text(stringResource(R.string.add_sang))
      }
  ) as @Composable RowScope.() -> Unit

  internal val `lambda$_1780833769`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -1780833769,
      false,
      @Composable fun RowScope.() {
        Text(stringResource(R.string.redeem_open))
      }
  ) as @Composable RowScope.() -> Unit

  internal val `lambda$_84989111`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -84989111,
      false,
      @Composable fun RowScope.() {
        Text(stringResource(R.string.refresh_servers))
      }
  ) as @Composable RowScope.() -> Unit

  internal val `lambda$934764029`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      934764029,
      false,
      @Composable fun RowScope.() {
        Text(stringResource(R.string.sign_out))
      }
  ) as @Composable RowScope.() -> Unit

  /**
   * Reads no real account state; everything shown comes from the fixed values below.
   */
  internal val `lambda$_651009051`: @Composable () -> Unit = composableLambdaInstance(
      -651009051,
      false,
      @Composable fun () {
        // Preview session with placeholder user data
        val session: AccountSession = AccountSession(
            "",
            Long.MAX_VALUE,
            AccountUser(
                "preview",
                "preview",
                "",
                40L,
                100000000000L,
                2000000000L,
                1900000000L,
            ),
            emptyList(),
            null,
        )
        // Empty lambdas make both callbacks no-ops, so interacting here changes nothing.
        AccountScreen(session, false, {}, {})
      }
  ) as @Composable () -> Unit

  internal val `lambda$_1544326368`: @Composable () -> Unit = composableLambdaInstance(
      -1544326368,
      false,
      @Composable fun () {
        // Wraps the sample screen in a Surface so it draws on the theme's surface colour rather
        // than a bare background.
        Surface(content = `ComposableSingletons$AccountScreenKt`.`lambda$_651009051`)
      }
  ) as @Composable () -> Unit
}
