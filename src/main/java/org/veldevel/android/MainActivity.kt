/*
 * Hosts the app's Compose UI and, on Android 12 and later, holds the system splash screen until
 * startup finishes. The splash exit listener waits for startupReady to become true. setContent
 * loads ClientDependencies off the main thread, builds an AppModel from them, reports foreground
 * changes to it and sets startupReady once its state stops loading. startupReady and
 * systemAnimationHandled are Compose state shared between the splash listener and the composition.
 */
package org.veldevel.android

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Written only from SideEffect after a composition is applied, and read through snapshotFlow
     * by the splash exit listener.
     */
    private var startupReady by mutableStateOf(false)
    /**
     * Set only by the splash exit listener, which is registered only on API 31 and above, so on
     * older devices it stays false when passed to LaunchGate.
     */
    private var systemAnimationHandled by mutableStateOf(false)

    /**
     * The context is wrapped before super receives it, so the activity resolves resources through
     * whatever AppLanguage.wrap returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener { provider ->
                systemAnimationHandled = true
                lifecycleScope.launch {
                    // Suspends until startupReady is true, and returns at once if it already is.
                    snapshotFlow { startupReady }.first { it }

                    val elapsedMillis = provider.iconAnimationStart?.let {
                        Duration.between(it, Instant.now()).toMillis()
                    } ?: 0L
                    val iconMilliseconds = provider.iconAnimationDuration?.toMillis() ?: 0L
                    // Example: a 1000 ms icon animation that started 700 ms ago leaves 300 ms. One
                    // that started 1200 ms ago gives -200, which is clamped to 0. A null start
                    // time counts as 0 elapsed, so the full duration is waited.
                    val remainingIconMilliseconds = (iconMilliseconds - elapsedMillis)
                        .coerceAtLeast(0L)
                    // Even when no icon time remains, the splash stays at least 32 ms before it
                    // fades.
                    val delayMillis = remainingIconMilliseconds
                        .coerceAtLeast(32L)

                    delay(delayMillis)
                    // Fades the splash to transparent over 220 ms, then removes it in the end
                    // action.
                    provider.animate()
                        .alpha(0f)
                        .setDuration(220)
                        .withEndAction { provider.remove() }
                        .start()
                }
            }
        }

        setContent {
            SangTheme {
                // Starts as null, so the first frames render without a view model while creation
                // runs on the IO dispatcher.
                val dependencies = produceState<ClientDependencies?>(initialValue = null) {
                    value = withContext(Dispatchers.IO) {
                        ClientDependencies.create(application)
                    }
                }.value

                val viewModel = dependencies?.let { loadedDependencies ->
                    val storeOwner = checkNotNull(LocalViewModelStoreOwner.current) {
                        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
                    }
                    // viewModel returns any AppModel already held by the store, so this factory is
                    // only used when none exists yet.
                    val factory = remember(loadedDependencies) {
                        object : ViewModelProvider.Factory {
                            @Suppress("UNCHECKED_CAST")
                            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                                return AppModel(application, loadedDependencies) as T
                            }
                        }
                    }
                    viewModel<AppModel>(
                        viewModelStoreOwner = storeOwner,
                        factory = factory,
                    )
                }

                val lifecycleOwner = LocalLifecycleOwner.current
                // Keyed on viewModel, so the effect runs again once the view model appears;
                // disposing it marks the model as background.
                DisposableEffect(lifecycleOwner.lifecycle, viewModel) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_START) viewModel?.setForeground(true)
                        if (event == Lifecycle.Event.ON_STOP) viewModel?.setForeground(false)
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    viewModel?.setForeground(
                        lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
                    onDispose {
                        lifecycleOwner.lifecycle.removeObserver(observer)
                        viewModel?.setForeground(false)
                    }
                }

                val state = viewModel?.state?.collectAsStateWithLifecycle()?.value
                SideEffect {
                    // Runs after each applied composition, so startupReady follows the latest
                    // collected state.
                    startupReady = state != null && !state.loading
                }
                val notReady = state == null || state.loading

                LaunchGate(
                    loading = notReady,
                    systemAnimationHandled = systemAnimationHandled,
                ) {
                    // SangApp is composed only when both the state and the view model exist.
                    if (state != null && viewModel != null) {
                        SangApp(state, viewModel)
                    }
                }
            }
        }
    }
}
