/*
 * Shows a startup overlay that animates two filled polygons with a crack line between them, then
 * fades the overlay away to reveal the app content. LaunchGate owns the timing: one animation
 * drives fracture progress from 0 to 1 over FractureDuration milliseconds, and a second fades the
 * overlay once loading has finished and that progress has reached 1. StartupScreen is stateless
 * and draws whatever stage the given fracture value describes, so the previews can render fixed
 * stages.
 */
package org.veldevel.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

@Composable
fun LaunchGate(loading: Boolean, systemAnimationHandled: Boolean = false, content: @Composable () -> Unit) {
    // When this flag is set, the content appears as soon as loading ends, over a plain ink
    // background, with no overlay or animation.
    if (systemAnimationHandled) {
        Box(Modifier.fillMaxSize().background(ink), contentAlignment = Alignment.TopStart) {
            if (!loading) content()
        }
        return
    }
    val progress = remember { Animatable(0f) }
    val overlayAlpha = remember { Animatable(1f) }
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween(FractureDuration, easing = LinearEasing))
    }
    // Content is revealed only once loading is done and the fracture animation has played through.
    val ready = !loading && progress.value >= 1f
    // This is keyed on ready, so the 220 ms fade starts only once ready turns true.
    LaunchedEffect(ready) {
        if (ready) overlayAlpha.animateTo(0f, tween(220))
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Content comes first inside the Box, so the overlay draws above it while it fades.
        if (ready) content()
        // Once the fade reaches 0, the overlay leaves composition and stops drawing.
        if (overlayAlpha.value > 0f) {
            StartupScreen(
                fracture = progress.value,
                modifier = Modifier.graphicsLayer { alpha = overlayAlpha.value },
            )
        }
    }
}

@Composable
fun StartupScreen(fracture: Float, modifier: Modifier = Modifier) {
    val appName = stringResource(R.string.app_name)
    Box(
        modifier
            .fillMaxSize()
            .background(ink)
            .testTag("startup")
            .semantics { contentDescription = appName },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.align(Alignment.Center).size(288.dp)) {
            // Maps fracture back to milliseconds. For example, 0.48 gives 672 ms.
            val elapsed = fracture.coerceIn(0f, 1f) * FractureDuration.toFloat()
            // The crack grows between 100 ms and 580 ms. At 672 ms, (672-100)/480 is about 1.19,
            // which clamps to 1, so the crack is fully drawn.
            val crackGrowth = ((elapsed - 100f) / 480f).coerceIn(0f, 1f)
            // Breakup runs eased from 580 ms to 1400 ms. At 672 ms the raw value is 92/820, about
            // 0.11, so the pieces have only just begun to separate.
            val breakup = FastOutSlowInEasing.transform(((elapsed - 580f) / 820f).coerceIn(0f, 1f))
            // Shapes are laid out in a 100 x 100 unit space scaled to the canvas size.
            withTransform({ scale(size.width / 100f, size.height / 100f, Offset.Zero) }) {
                drawPath(Path().apply {
                    // At breakup 0, this polygon's inner vertices equal the crack points, so both
                    // polygons share one edge. As breakup rises, those vertices move toward their
                    // second values.
                    moveTo(25f, 54f); lineTo(39f, 26f); lineTo(lerpBy(breakup, 55.5f, 52f), lerpBy(breakup, 25.5f, 24f)); lineTo(lerpBy(breakup, 50.5f, 46f), lerpBy(breakup, 47f, 49f)); lineTo(lerpBy(breakup, 64f, 61f), lerpBy(breakup, 54f, 56f)); lineTo(lerpBy(breakup, 55f, 49f), lerpBy(breakup, 76f, 79f)); lineTo(30f, 73f); close()
                }, blue)
                drawPath(Path().apply {
                    moveTo(lerpBy(breakup, 55.5f, 59f), lerpBy(breakup, 25.5f, 27f)); lineTo(74f, 40f); lineTo(77f, 60f); lineTo(lerpBy(breakup, 55f, 61f), lerpBy(breakup, 76f, 73f)); lineTo(lerpBy(breakup, 64f, 67f), lerpBy(breakup, 54f, 52f)); lineTo(lerpBy(breakup, 50.5f, 55f), lerpBy(breakup, 47f, 45f)); close()
                }, Color(0xFF456CBA))
                // The crack keeps the breakup-0 coordinates, so it stays still while the pieces
                // move apart.
                val path = Path().apply { moveTo(55.5f, 25.5f); lineTo(50.5f, 47f); lineTo(64f, 54f); lineTo(55f, 76f) }
                val measure = PathMeasure().apply { setPath(path, false) }
                val crack = Path()
                // Copies the leading part of the polyline, in proportion to crackGrowth. A value
                // of 0 yields an empty segment.
                measure.getSegment(0f, measure.length * crackGrowth, crack, true)
                // The width is in 100-unit space, so on the 288 dp canvas it scales to about 1.9
                // dp.
                drawPath(crack, ink, style = Stroke(width = .65f))
            }
        }
    }
}

/**
 * Linear interpolation. For example, progress 0.5 between 55.5 and 52 gives 53.75. The second
 * value can be the smaller one.
 */
private fun lerpBy(progress: Float, small: Float, large: Float) =
    small + (large - small) * progress

@Preview(name = "开屏镜头", group = "开屏镜头")
@Composable
private fun StartupPreview() {
    SangTheme { StartupScreen(1f) }
}

@Preview(name = "开屏镜头-Intact", group = "开屏镜头")
@Composable
private fun IntactStonePreview() {
    SangTheme { StartupScreen(0f) }
}

@Preview(name = "开屏镜头-Cracking", group = "开屏镜头")
@Composable
private fun CrackingStonePreview() {
    // 0.48 shows the crack fully drawn with breakup at about 0.11 before easing.
    SangTheme { StartupScreen(.48f) }
}

@Preview(name = "开屏镜头-Broken", group = "开屏镜头")
@Composable
private fun BrokenStonePreview() {
    SangTheme { StartupScreen(1f) }
}

/**
 * In milliseconds, covering the crack and breakup phases only. The 220 ms fade comes after.
 */
private const val FractureDuration = 1400
