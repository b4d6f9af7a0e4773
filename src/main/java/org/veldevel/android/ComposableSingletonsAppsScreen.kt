package org.veldevel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import org.veldevel.policy.Route

/**
 * Every lambda here captures nothing, so one shared instance per key serves all call sites; the
 * false flag leaves it untracked because it never needs updating.
 */
object `ComposableSingletons$AppsScreenKt` {
internal val `lambda$1578822225`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1578822225, false) { _: LazyItemScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C38@1428L31:AppsScreen.kt#9xkvkp")
    // Masking with 17 and comparing to 16 decides whether this item body may be skipped when
    // nothing it reads has changed; the unused scope argument takes no part in the check.
    if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(1578822225, changed, -1, "org.veldevel.android.ComposableSingletons\$AppsScreenKt.lambda\$1578822225.<anonymous> (AppsScreen.kt:38)")
        }
        // Default mask 2 leaves the second argument at its default, so the null given here is not
        // used.
        Heading(R.string.routing_title, null, composer, 0, 2)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
} as Function3<LazyItemScope, Composer, Int, Unit>

internal val `lambda$917327039`: Function2<Composer, Int, Unit> = composableLambdaInstance(917327039, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C54@1997L36,54@1992L42:AppsScreen.kt#9xkvkp")
    // The low two bits equal to 2 mean the caller reported no change, so the body is skipped
    // unless the forced-recompose bit asks otherwise.
    if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(917327039, changed, -1, "org.veldevel.android.ComposableSingletons\$AppsScreenKt.lambda\$917327039.<anonymous> (AppsScreen.kt:54)")
        }
        // 131070 sets the default bit for every parameter except the text, so all other arguments
        // given here are ignored in favour of their defaults.
        Text(text = stringResource(R.string.search_apps, composer, 0), modifier = null, color = Color.Unspecified, fontSize = TextUnit.Unspecified, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = TextUnit.Unspecified, textDecoration = null, textAlign = null, lineHeight = TextUnit.Unspecified, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer, 0, 0, 131070)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
} as Function2<Composer, Int, Unit>

internal val `lambda$1255830209`: Function2<Composer, Int, Unit> = composableLambdaInstance(1255830209, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C56@2105L32:AppsScreen.kt#9xkvkp")
    if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(1255830209, changed, -1, "org.veldevel.android.ComposableSingletons\$AppsScreenKt.lambda\$1255830209.<anonymous> (AppsScreen.kt:56)")
        }
        // 48 marks the null description as static; default mask 12 lets modifier and tint fall
        // back to their defaults.
        Icon(imageVector = Icons.Default.Search, contentDescription = null, modifier = null, tint = Color.Unspecified, composer, 48, 12)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
} as Function2<Composer, Int, Unit>

internal val `lambda$-1576885384`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1576885384, false) { _: LazyItemScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C62@2266L40,64@2377L10,61@2244L168:AppsScreen.kt#9xkvkp")
    if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(-1576885384, changed, -1, "org.veldevel.android.ComposableSingletons\$AppsScreenKt.lambda\$-1576885384.<anonymous> (AppsScreen.kt:61)")
        }
        // 65530 leaves the default bits for text, color and style clear, since those three are
        // supplied; 384 marks the color argument as static.
        Text(text = stringResource(R.string.apps_visibility, composer, 0), modifier = null, color = Muted,
            fontSize = TextUnit.Unspecified, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = TextUnit.Unspecified, textDecoration = null, textAlign = null, lineHeight = TextUnit.Unspecified,
            overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = MaterialTheme.typography.bodySmall, composer, 384,
            0, 65530)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
} as Function3<LazyItemScope, Composer, Int, Unit>

internal val `lambda$1425691670`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1425691670, false) { _: LazyItemScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C67@2462L37,67@2457L43:AppsScreen.kt#9xkvkp")
    if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(1425691670, changed, -1, "org.veldevel.android.ComposableSingletons\$AppsScreenKt.lambda\$1425691670.<anonymous> (AppsScreen.kt:67)")
        }
        Text(text = stringResource(R.string.loading_apps, composer, 0), modifier = null, color = Color.Unspecified, fontSize = TextUnit.Unspecified, fontStyle = null, fontWeight = null, fontFamily = null,
            letterSpacing = TextUnit.Unspecified, textDecoration = null, textAlign = null, lineHeight = TextUnit.Unspecified, overflow = 0, softWrap = false, maxLines = 0, minLines = 0,
            onTextLayout = null, style = null, composer, 0, 0, 131070)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
} as Function3<LazyItemScope, Composer, Int, Unit>

internal val `lambda$-949015347`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-949015347, false) { _: LazyItemScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C68@2551L32,68@2546L53:AppsScreen.kt#9xkvkp")
    if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(-949015347, changed, -1, "org.veldevel.android.ComposableSingletons\$AppsScreenKt.lambda\$-949015347.<anonymous> (AppsScreen.kt:68)")
        }
        // 131066 clears only the text and color default bits, so the style falls back to its
        // default.
        Text(text = stringResource(R.string.no_apps, composer, 0), modifier = null, color = Muted,
            fontSize = TextUnit.Unspecified, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = TextUnit.Unspecified, textDecoration = null, textAlign = null, lineHeight = TextUnit.Unspecified,
            overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer, 384, 0, 131066)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
} as Function3<LazyItemScope, Composer, Int, Unit>

internal val `lambda$947694537`: Function2<Composer, Int, Unit> = composableLambdaInstance(947694537, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C122@5079L14,123@5111L2,117@4881L247:AppsScreen.kt#9xkvkp")
    if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(947694537, changed, -1, "org.veldevel.android.ComposableSingletons\$AppsScreenKt.lambda\$947694537.<anonymous> (AppsScreen.kt:117)")
        }
        // Sample state with a single app; both callbacks are remembered no-ops
        val state = AppState(apps = listOf(InstalledApp("Browser", "org.example.browser")), isDesktop = false)
        sourceInformationMarkerStart(composer, 201390103, "CC(remember):AppsScreen.kt#9igjgp")
        // On first composition the slot holds Composer.Empty, so the no-op is stored once and the
        // same instance is returned on every recomposition.
        var onAppRoute = composer.rememberedValue()
        if (onAppRoute === Composer.Empty) {
            onAppRoute = { _: String, _: Route, _: Boolean -> }
            composer.updateRememberedValue(onAppRoute)
        }
        // Each marker start must be closed before the next remembered group opens, or the slot
        // table groups become unbalanced.
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, 201391115, "CC(remember):AppsScreen.kt#9igjgp")
        var onRoute = composer.rememberedValue()
        if (onRoute === Composer.Empty) {
            onRoute = { _: Route -> }
            composer.updateRememberedValue(onRoute)
        }
        sourceInformationMarkerEnd(composer)
        // 432 is 0b110110000: the second and third arguments carry state 0b11, marking both
        // remembered callbacks as static.
        AppsScreen(state, onAppRoute as Function3<String, Route, Boolean, Unit>, onRoute as Function1<Route, Unit>, composer, 432)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
} as Function2<Composer, Int, Unit>

internal val `lambda$-1340308668`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1340308668, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C116@4859L279:AppsScreen.kt#9xkvkp")
    if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(-1340308668, changed, -1, "org.veldevel.android.ComposableSingletons\$AppsScreenKt.lambda\$-1340308668.<anonymous> (AppsScreen.kt:116)")
        }
        // 12582912 marks the content lambda as static, and 127 lets the seven parameters before it
        // take their defaults.
        Surface(modifier = null, shape = null, color = Color.Unspecified, contentColor = Color.Unspecified, tonalElevation = 0.dp, shadowElevation = 0.dp, border = null, content = `lambda$947694537`, composer, 12582912, 127)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
} as Function2<Composer, Int, Unit>
}
