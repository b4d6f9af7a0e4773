/*
 * Renders a Compose sign-up form that keeps its four text fields and one error resource id in
 * local remembered state. It checks the input only when the submit button is pressed, and hands
 * valid input upward through the onSignUp callback. The caller owns the busy flag. While busy is
 * true, every field and both buttons are disabled, the button label changes and a progress bar
 * shows. Any edit clears the error, and each field lights its error outline only when the stored
 * error id equals its own message. Two previews render the idle and busy states.
 */
package org.veldevel.android

import android.util.Patterns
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
import androidx.compose.material3.MaterialTheme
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

@Composable
fun SignUpScreen(
    busy: Boolean,
    onSignUp: (username: String, password: String, email: String) -> Unit,
    onSignIn: () -> Unit,
) {
    // remember keeps these values across recompositions only, not across configuration changes,
    // since rememberSaveable is not used.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Holds a string resource id or null. It also decides which field is marked in error, because
    // each field compares it with its own message id.
    var errorRes by remember { mutableStateOf<Int?>(null) }
    // matches() needs the whole trimmed username to be 3 to 64 letters, digits, underscores, dots
    // or hyphens. For example, "a.b" passes, while "ab" and "a b" fail.
    val usernameRegex = Regex("[A-Za-z0-9_.-]{3,64}")
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item {
            AuthHeader()
        }

        item {
            Card {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Every onValueChange sets errorRes to null, so typing in any field removes
                    // the message and all error outlines at once.
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it; errorRes = null },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        singleLine = true,
                        textStyle = TextStyle(textDirection = TextDirection.Ltr),
                        label = { Text(stringResource(R.string.username)) },
                        isError = errorRes == R.string.sign_up_username_hint,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Next,
                        ),
                    )
                    // Only the length and the match with the confirmation are checked, and only on
                    // submit. Nothing here restricts which characters the password may contain.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it; errorRes = null },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        singleLine = true,
                        textStyle = TextStyle(textDirection = TextDirection.Ltr),
                        label = { Text(stringResource(R.string.password)) },
                        isError = errorRes == R.string.sign_up_password_hint,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Next,
                        ),
                    )
                    OutlinedTextField(
                        value = confirmPassword,
                        onValueChange = { confirmPassword = it; errorRes = null },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        singleLine = true,
                        textStyle = TextStyle(textDirection = TextDirection.Ltr),
                        label = { Text(stringResource(R.string.confirm_password)) },
                        isError = errorRes == R.string.password_mismatch,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Next,
                        ),
                    )
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it; errorRes = null },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        singleLine = true,
                        textStyle = TextStyle(textDirection = TextDirection.Ltr),
                        label = { Text(stringResource(R.string.email_optional)) },
                        isError = errorRes == R.string.sign_up_email_invalid,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Done,
                        ),
                    )
                    // At most one message is shown, for whichever rule failed first on the last
                    // submit.
                    errorRes?.let {
                        Text(stringResource(it), color = MaterialTheme.colorScheme.error)
                    }
                    // Enabling needs only non-empty input. The username uses isNotBlank, so "   "
                    // keeps the button off. The passwords use isNotEmpty, so spaces count. The
                    // real rules run in onClick.
                    val canSubmit = !busy && username.isNotBlank() && password.isNotEmpty() && confirmPassword.isNotEmpty()
                    Button(
                        onClick = {
                            val cleanUserName = username.trim()
                            val cleanPassword = password
                            val cleanEmail = email.trim()
                            errorRes = when {
                                // The when stops at the first failing rule, so only one error is
                                // reported. For example, a 5-character password that also differs
                                // from its confirmation reports the length hint, not the mismatch.
                                !usernameRegex.matches(cleanUserName) -> R.string.sign_up_username_hint
                                // The password is not trimmed, and the range is inclusive: 11
                                // characters fail, 12 and 256 pass, 257 fail.
                                cleanPassword.length !in 12..256 -> R.string.sign_up_password_hint
                                // Compared with the untrimmed confirmPassword state, so a trailing
                                // space on only one side counts as a mismatch.
                                cleanPassword != confirmPassword -> R.string.password_mismatch
                                // A blank email skips this rule entirely. Otherwise it fails if it
                                // is over 254 characters or does not match the platform
                                // EMAIL_ADDRESS pattern.
                                cleanEmail.isNotBlank() && (cleanEmail.length > 254 || !Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches()) -> R.string.sign_up_email_invalid
                                else -> null
                            }
                            if (errorRes == null) {
                                // Both password fields are cleared before the callback runs.
                                // cleanPassword still holds the value that is passed on.
                                password = ""
                                confirmPassword = ""
                                onSignUp(username, cleanPassword, email)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp),
                        enabled = canSubmit,
                    ) {
                        // The label switches to the creating-account text while busy. The button
                        // is disabled then, because canSubmit requires !busy.
                        Text(stringResource(if (busy) R.string.creating_account else R.string.sign_up_submit))
                    }
                    // The progress bar exists only while busy, so it disappears as soon as the
                    // caller clears the flag.
                    if (busy) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }

        item {
            // Disabled while busy, the same as the form fields.
            TextButton(onClick = onSignIn, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                Text(stringResource(R.string.have_account_sign_in))
            }
        }
    }
}

/** The app's name and tagline above the sign-up form. */
@Composable
internal fun AuthHeader() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge)
        Text(stringResource(R.string.tagline), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Idle state with no-op callbacks; submitting in this preview validates but does nothing further.
 */
@Preview(showBackground = true)
@Composable
private fun SignUpPreview() {
    SangTheme {
        SignUpScreen(busy = false, onSignUp = { _, _, _ -> }, onSignIn = {})
    }
}

/**
 * Busy state, showing disabled fields, the creating-account label and the progress bar.
 */
@Preview(showBackground = true)
@Composable
private fun CreatingAccountPreview() {
    SangTheme {
        SignUpScreen(busy = true, onSignUp = { _, _, _ -> }, onSignIn = {})
    }
}
