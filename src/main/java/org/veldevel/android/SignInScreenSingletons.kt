/*
 * Keeps the sign-in screen's composable lambdas as values on one object, created once when the
 * object initializes, so callers pass the same instances into slots. Two screen variants differ
 * only in isSignedIn, and each is wrapped in a Surface for preview.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object SignInScreenSingletons {
    /**
     * The LazyItemScope receiver means it is only callable inside a lazy list's item content.
     */
    val signInTitle: @Composable() LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.sign_in),
            style = MaterialTheme.typography.headlineLarge
        )
    }
    /**
     * No receiver, so it fits a plain label slot.
     */
    val usernameLabel: @Composable() () -> Unit = {
        Text(stringResource(id = R.string.username))
    }
    val passwordLabel: @Composable() () -> Unit = {
        Text(stringResource(id = R.string.password))
    }
    /**
     * The RowScope receiver matches a content slot laid out as a row, such as a button's.
     */
    val createAccountButtonLabel: @Composable() RowScope.() -> Unit = {
        Text(stringResource(id = R.string.create_account))
    }
    /**
     * The sign-in callback ignores name and p, so submitting does nothing here.
     */
    val signInScreenNotSignedInContent: @Composable() () -> Unit = {
        SignInScreen(isSignedIn = false, onSignInRequest = {
                                                name,p ->
        })
    }
    /**
     * The content is read at call time, so declaration order doesn't matter.
     */
    val signInPreviewNotSignedIn: @Composable() () -> Unit = {
        Surface(content = signInScreenNotSignedInContent)
    }
    val signInScreenSignedInContent: @Composable() () -> Unit = {
        SignInScreen(isSignedIn = true, onSignInRequest = {
                                                name,p ->
        })
    }
    val signInPreviewSignedIn: @Composable() () -> Unit = {
        Surface(content = signInScreenSignedInContent)
    }
}
