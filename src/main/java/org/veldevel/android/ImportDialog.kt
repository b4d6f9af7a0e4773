/*
 * Shows a modal dialog where the user types a phrase and then confirms or cancels. The typed text
 * lives in remembered composable state, so it survives recomposition but starts empty again
 * whenever the dialog re-enters composition. Confirming passes the current text to onImport, while
 * both the cancel button and a dismiss request call onDismiss. The dialog never hides itself, so
 * the caller must stop composing it to close it.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

@Composable
fun ImportDialog(
    onDismiss: () -> Unit,
    onImport: (phrase: String) -> Unit
    ) {
    // Each edit in the text field writes here and triggers recomposition, which re-runs the
    // confirm button's enabled check.
    val phraseState = remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = phraseState.value.isNotBlank(),
                onClick = { onImport(phraseState.value) },
                content = importActionLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = importCancelLabel)
        },
        title = {
            Text(
                stringResource(R.string.import_title),
                style = MaterialTheme.typography.titleLarge
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(stringResource(R.string.import_body))
                // The phrase field is always laid out left-to-right, whatever the locale.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    OutlinedTextField(
                        value = phraseState.value,
                        onValueChange = { phraseState.value = it },
                        label = connectionLinkLabel,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        maxLines = 4,
                    )
                }
            }
        }
    )
}

@Preview(showBackground = true)
@Composable
private fun ImportPreview() {
    SangTheme {
        // Empty lambdas let the preview render without any callbacks wired.
        ImportDialog(
            onDismiss = {}, onImport = {}
        )
    }
}
