/*
 * Holds reusable composable lambdas, each rendering one string resource as Text. The string is
 * looked up through stringResource during composition, so it follows the current configuration
 * rather than being fixed when the value is created.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Shared text contents for the top-level dialogs' titles, bodies and buttons.
internal val stopBodyText: @Composable () -> Unit = { Text(stringResource(R.string.stop_body)) }
/**
 * The RowScope receiver matches the content slot of Material 3 buttons; disconnectLabel renders
 * this same string.
 */
internal val disconnectDialogLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.disconnect)) }
internal val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
internal val signOutLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.sign_out)) }
/**
 * The plain () -> Unit type fits receiverless slots such as an AlertDialog title or text.
 */
internal val signOutBodyText: @Composable () -> Unit = { Text(stringResource(R.string.sign_out_body)) }
internal val disconnectLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.disconnect)) }
internal val stopTitleText: @Composable () -> Unit = { Text(stringResource(R.string.stop_title)) }
internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
/**
 * Same string as signOutLabel, but without the RowScope receiver, so it can fill title or body
 * slots.
 */
internal val signOutText: @Composable () -> Unit = { Text(stringResource(R.string.sign_out)) }
internal val dismissLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.dismiss)) }
