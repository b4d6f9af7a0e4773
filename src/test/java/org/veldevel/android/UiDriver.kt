package org.veldevel.android

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives MainActivity's Compose screens under Robolectric through the semantics trees of every
 * window (dialogs included); compose ui-test is not served by the registries here.
 */
class UiDriver private constructor(var controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    /** Runs the main looper's due work and a few frames. */
    fun idle() {
        // Robolectric draws no frames, so Compose's own layout pass after a recomposition is run here.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); roots().forEach { it.measureAndLayoutForTest() } }
    }

    /** Idles until [condition] holds, letting the app's background work run meanwhile. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (runCatching(condition).getOrDefault(false)) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; screen: ${texts()}" }
            Thread.sleep(10)
        }
    }

    fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /** Every node of every Compose window, dialogs last. */
    fun nodes(): List<SemanticsNode> = roots().flatMap { root ->
        val out = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) { out += node; node.children.forEach(::walk) }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        out
    }

    private fun textsOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap(::textsOf)

    fun has(text: String, exact: Boolean = false) =
        texts().any { if (exact) it == text else it.contains(text) }

    fun waitForText(text: String, exact: Boolean = false) = waitUntil("'$text'") { has(text, exact) }

    fun waitForGone(text: String) = waitUntil("'$text' to go") { !has(text) }

    private fun find(text: String, exact: Boolean): SemanticsNode = nodes().lastOrNull { node ->
        textsOf(node).any { if (exact) it == text else it.contains(text) }
    } ?: error("No node with '$text'; screen: ${texts()}")

    /** Clicks the nearest clickable node at or above the (last) node showing [text]. */
    fun click(text: String, exact: Boolean = false) {
        var node: SemanticsNode? = find(text, exact)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "'$text' is not clickable" }.invoke()
        idle()
    }

    /** Scrolls the scrollable containers until [text] is composed, then idles. */
    fun scrollTo(text: String) {
        if (has(text)) return
        nodes().forEach { node ->
            // Lazy lists report an unknown row count, so they are scrolled by steps until the
            // text shows or the list stops moving.
            val scroll = node.config.getOrNull(SemanticsActions.ScrollBy)?.action ?: return@forEach
            repeat(40) { if (scroll(0f, 400f) != true) return@forEach; idle(); if (has(text)) return }
        }
    }

    /** Types into the text field labelled [label] (or the [index]th field when label is null). */
    fun type(label: String?, value: String, index: Int = 0) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val field = if (label == null) fields[index] else fields.first { field ->
            val all = ArrayList<String>()
            fun walk(n: SemanticsNode) { all += textsOf(n); n.children.forEach(::walk) }
            walk(field)
            all.any { it.contains(label) }
        }
        checkNotNull(field.config.getOrNull(SemanticsActions.SetText)?.action).invoke(AnnotatedString(value))
        idle()
    }

    /** Destroys the activity and starts a new one, as after a restart of the screen. */
    fun restart(): UiDriver {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil("start-up") { roots().isNotEmpty() && has(string(Tab.HOME.title)) }
        return this
    }

    private fun roots(): List<ViewRootForTest> {
        val global = WindowManagerGlobal.getInstance()
        val found = ArrayList<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        global.viewRootNames.mapNotNull { global.getRootView(it) }.forEach(::walk)
        return found
    }

    companion object {
        /**
         * Compose's main-thread dispatcher lives as long as the test JVM, but Robolectric empties the
         * main looper between tests: a dispatch still pending at the end of one test stays marked as
         * scheduled, and no composition of a later test would run. Marks it idle and dispatches anew.
         */
        private fun rearmComposeDispatcher() {
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
                AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
            }
            dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
        }

        /** Launches MainActivity and waits past the start-up gate to the Home tab. */
        fun launch(): UiDriver {
            // Endless animations (progress indicators) would keep the paused looper busy for ever;
            // with animations off Compose stops them after one frame.
            Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
            rearmComposeDispatcher()
            return UiDriver(Robolectric.buildActivity(MainActivity::class.java).setup()).apply {
                waitUntil("start-up") { roots().isNotEmpty() && has(string(Tab.HOME.title)) }
            }
        }
    }
}
