/*
 * Holds the import dialog's fixed composable pieces as top-level lambda values, each showing one
 * string resource in a Text. The ones with a RowScope receiver fit slots that take row content,
 * such as button labels.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val importTitleText: @Composable () -> Unit = @Composable { Text(androidx.compose.ui.res.stringResource(R.string.import_title)) }

/**
 * Cancel and the import action share the RowScope receiver, so both fit the same kind of slot.
 */
internal val importCancelLabel: @Composable RowScope.() -> Unit = @Composable { Text(androidx.compose.ui.res.stringResource(R.string.cancel)) }

internal val importActionLabel: @Composable RowScope.() -> Unit = @Composable { Text(androidx.compose.ui.res.stringResource(R.string.import_action)) }

internal val connectionLinkLabel: @Composable () -> Unit = @Composable { Text(androidx.compose.ui.res.stringResource(R.string.connection_link)) }

// Preview content: the import dialog with no-op callbacks
internal val importDialogPreviewContent: @Composable () -> Unit = @Composable { ImportDialog({}, { _ -> }) }
