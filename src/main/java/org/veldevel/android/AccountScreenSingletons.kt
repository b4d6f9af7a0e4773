/*
 * Holds composable lambdas for an account screen: a headline title for a lazy list item, five
 * button labels that each render one string resource, and a preview. The preview builds an
 * AccountSession from fixed values and renders AccountScreen with it. previewSurface wraps
 * previewContent, so it shows only the session that previewContent constructs.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.veldevel.android.account.AccountSession
import org.veldevel.android.account.AccountUser

/**
 * Each label lambda here is built once and reused across compositions.
 */
internal object AccountScreenSingletons {
  /**
   * The LazyItemScope receiver lets this title be passed only as lazy list item content, unlike
   * the RowScope labels below.
   */
  internal val accountTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
          text = stringResource(R.string.account),
          style = MaterialTheme.typography.headlineMedium,
        )
      }

  internal val manageSubscriptionLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.manage_subscription))
      }

  internal val addSangLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.add_sang))
      }

  internal val redeemLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.redeem_open))
      }

  internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.refresh_servers))
      }

  internal val signOutLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.sign_out))
      }

  /**
   * Both callbacks passed to AccountScreen are empty lambdas, so any action they would handle does
   * nothing in the preview.
   */
  internal val previewContent: @Composable () -> Unit = {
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
        AccountScreen(session, false, {}, {})
      }

  /**
   * Surface supplies the theme's surface background and content color behind the previewed screen.
   */
  internal val previewSurface: @Composable () -> Unit = {
        Surface(content = previewContent)
      }
}
