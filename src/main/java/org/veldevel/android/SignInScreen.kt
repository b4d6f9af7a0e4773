/*
 * Draws the sign-in form inside a lazy list: a title, a card holding the username and password
 * fields, the submit button and a progress bar, then an account-creation link. The fields keep
 * their text in local state and pass it to onSignInRequest only when the button is pressed. The
 * only checks here are blank and empty checks. Two previews render the screen signed out and
 * signed in through SangTheme.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * Sign-in form. The labels are the shared lambdas of SignInScreenSingletons; the form is disabled
 * while busy or when already signed in.
 */
@Composable
fun SignInScreen(
    isSignedIn: Boolean,
    onSignInRequest: (username: String, password: String) -> Unit,
    busy: Boolean = false,
    onCreateAccount: () -> Unit = {},
) {
    // Typed values live only in the composition. They are not saved across configuration changes.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // One flag gates every input: busy locks the form during a request, and isSignedIn keeps it
    // locked once signed in.
    val enabled = !busy && !isSignedIn
    // imePadding lifts the list above the on-screen keyboard, so the lower field and the button
    // can still be scrolled into view.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item(content = SignInScreenSingletons.signInTitle)
        item {
            Card {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Forcing LTR direction keeps usernames in reading order in right-to-left
                    // locales. ImeAction.Next moves focus on toward the password field.
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enabled,
                        singleLine = true,
                        textStyle = TextStyle(textDirection = TextDirection.Ltr),
                        label = SignInScreenSingletons.usernameLabel,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Next,
                        ),
                    )
                    // Only the display is masked; the stored value stays plain text. No
                    // keyboardActions are set, so pressing Done does not call onSignInRequest.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enabled,
                        singleLine = true,
                        textStyle = TextStyle(textDirection = TextDirection.Ltr),
                        label = SignInScreenSingletons.passwordLabel,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                    )
                    // Requires a non-blank username but only a non-empty password. For example, a
                    // username of " " keeps the button disabled, while a password of " " is
                    // accepted.
                    Button(
                        onClick = { onSignInRequest(username, password) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp),
                        enabled = enabled && username.isNotBlank() && password.isNotEmpty(),
                    ) {
                        // The label switches to the signing-in text while busy, when the button is
                        // already disabled.
                        Text(stringResource(if (busy) R.string.signing_in else R.string.sign_in))
                    }
                    // The indeterminate bar appears only for the duration of a request.
                    if (busy) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
        item {
            // Disabled under the same conditions as the form, so no one can switch to sign-up
            // during a request.
            TextButton(
                onClick = onCreateAccount,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                content = SignInScreenSingletons.createAccountButtonLabel,
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun SignInPreview() {
    // Both previews hand the shared SignInScreenSingletons lambdas to the theme as its content.
    SangTheme(content = SignInScreenSingletons.signInPreviewNotSignedIn)
}

@Preview(showBackground = true)
@Composable
private fun SignedInPreview() {
    SangTheme(content = SignInScreenSingletons.signInPreviewSignedIn)
}
