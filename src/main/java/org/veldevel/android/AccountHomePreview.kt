/*
 * Shows HomeScreen in a design-time preview, inside SangTheme and a Surface, fed a
 * finished-loading AppState that holds a fixed sample session with one user and one server.
 */
package org.veldevel.android

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import org.veldevel.android.account.AccountSession
import org.veldevel.android.account.AccountUser
import org.veldevel.android.account.ServerNode

@Preview
@Composable
private fun AccountHomePreview() {
    val session = AccountSession(
        "",
        Long.MAX_VALUE,
        AccountUser("preview", "preview", "", 40L, 10_000_000_000L, 2_000_000_000L, 1_900_000_000L),
        listOf(ServerNode("dallas-1", "Dallas", "203.0.113.10", 443, true)),
        "dallas-1",
    )
    SangTheme {
        Surface {
            // Each of the three empty lambdas does nothing, so any action the screen routes
            // through them is ignored in the preview.
            HomeScreen(
                AppState(loading = false, account = session),
                null,
                {},
                {},
                {},
            )
        }
    }
}
