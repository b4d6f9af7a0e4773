/*
 * Hosts the app's top-level navigation and modal state. A saveable tab choice picks which screen
 * fills the Scaffold body, and boolean flags decide which dialogs are drawn over it after the
 * Scaffold. Screens set a flag through a callback, and each dialog button clears its flag before
 * it calls the view model. A connection start goes through VpnService.prepare, which adds a system
 * consent step when needed. Errors come from state.error rather than a local flag, so they close
 * only when the view model clears them.
 */
package org.veldevel.android

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.veldevel.android.vpn.TunnelPhase

/**
 * The app's frame: the four tabs in a bottom bar, and the top-level dialogs (import, stop,
 * sign-out and errors).
 */
@Composable
internal fun SangApp(state: AppState, viewModel: AppModel) {
    // rememberSaveable keeps the tab and the dialog flags across configuration changes, so an open
    // dialog shows again after rotation.
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    var showImport by rememberSaveable { mutableStateOf(false) }
    var showStop by rememberSaveable { mutableStateOf(false) }
    var showSignOut by rememberSaveable { mutableStateOf(false) }
    // Chooses between the sign-up and sign-in forms on the Account tab while no account is loaded.
    var showSignUp by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // Collected only while the lifecycle is at least STARTED, so traffic figures stop updating in
    // the background.
    val snapshot by viewModel.traffic.collectAsStateWithLifecycle()
    // The system asks the user to allow the VPN; only an approval connects.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) viewModel.connect() else viewModel.consentDenied()
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Tab.entries order sets the bar order. The icon when below must list every entry,
                // so a new Tab also needs an icon there and a screen in the body.
                Tab.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = tab == entry,
                        onClick = { tab = entry },
                        icon = {
                            Icon(
                                when (entry) {
                                    Tab.HOME -> Icons.Default.Home
                                    Tab.SERVERS -> Icons.Default.List
                                    Tab.ACCOUNT -> Icons.Default.Person
                                    Tab.SETTINGS -> Icons.Default.Settings
                                },
                                contentDescription = null,
                            )
                        },
                        label = { Text(stringResource(entry.title)) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (tab) {
                // While connected, the connect action opens the stop confirmation instead of
                // starting a second connection.
                Tab.HOME -> HomeScreen(
                    state = state,
                    snapshot = snapshot,
                    onImport = { showImport = true },
                    onDelete = DeleteProfileReference(viewModel),
                    onConnect = {
                        if (state.connection.phase == TunnelPhase.CONNECTED) showStop = true
                        else {
                            // prepare returns null once VPN permission is already granted, so the
                            // tunnel starts at once. Otherwise its intent opens the system consent
                            // screen, and the launcher result above decides.
                            val request = VpnService.prepare(context)
                            if (request != null) consent.launch(request) else viewModel.connect()
                        }
                    },
                    onStop = viewModel::disconnect,
                    onServers = { tab = Tab.SERVERS },
                )
                // Server selection and refresh go through reference wrappers around the view model
                // rather than new lambdas.
                Tab.SERVERS -> ServersScreen(state = state, onSelect = SelectServerReference(viewModel), onRefresh = RefreshAccountReference(viewModel))
                // A loaded account is checked first, so a leftover showSignUp value cannot hide
                // the account screen.
                Tab.ACCOUNT -> when {
                    state.account != null -> AccountFlow(state = state, model = viewModel, onSignOut = { showSignOut = true })
                    showSignUp -> SignUpScreen(busy = state.accountBusy, onSignUp = SignUpReference(viewModel), onSignIn = { showSignUp = false })
                    else -> SignInScreen(isSignedIn = false, onSignInRequest = SignInReference(viewModel), busy = state.accountBusy, onCreateAccount = { showSignUp = true })
                }
                // Settings receive only the view model's policyCommands, not the whole model.
                Tab.SETTINGS -> SettingsNavigation(state, viewModel.policyCommands)
            }
        }
    }
    // Drawn after the Scaffold, so the dialog sits above whichever tab is showing.
    if (showImport) {
        // Submitting closes the dialog before handing the value to importProfile. Dismissing drops
        // it.
        ImportDialog(
            onDismiss = { showImport = false },
            onImport = {
                showImport = false
                viewModel.importProfile(it)
            },
        )
    }
    if (showStop) {
        // Both buttons and an outside tap close this dialog. Only the confirm button disconnects.
        AlertDialog(
            onDismissRequest = { showStop = false },
            title = stopTitleText,
            text = stopBodyText,
            confirmButton = {
                TextButton(onClick = { showStop = false; viewModel.disconnect() }, content = disconnectDialogLabel)
            },
            dismissButton = { TextButton(onClick = { showStop = false }, content = cancelDialogLabel) },
        )
    }
    if (showSignOut) {
        // Confirming also resets showSignUp, so after signOut the Account tab opens on the sign-in
        // form.
        AlertDialog(
            onDismissRequest = { showSignOut = false },
            title = signOutText,
            text = signOutBodyText,
            confirmButton = {
                TextButton(onClick = { showSignOut = false; showSignUp = false; viewModel.signOut() }, content = signOutLabel)
            },
            dismissButton = { TextButton(onClick = { showSignOut = false }, content = cancelDialogLabel) },
        )
    }
    // Shown whenever state.error is set, with the error used as a string resource id. Both
    // dismissal paths call ClearErrorReference, so the view model decides when it goes away.
    state.error?.let { error ->
        AlertDialog(
            onDismissRequest = ClearErrorReference(viewModel),
            text = { Text(stringResource(error)) },
            confirmButton = { TextButton(onClick = ClearErrorReference(viewModel), content = dismissLabel) },
        )
    }
}
