package org.veldevel.android

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ── Theme ────────────────────────────────────────────────────────────────────

val blue = Color(0xFF8CB4FF)

/**
 * Ink serves as both the background and the text colour on blue.
 */
val ink = Color(0xFF080F24)

val panel = Color(0xFF14203B)

val muted = Color(0xFFAAB8D3)

@Composable
fun SangTheme(content: @Composable () -> Unit) {
    // The app has only a dark scheme. Most surface container levels resolve to panel, so raised
    // surfaces keep one tone.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = blue,
            onPrimary = ink,
            secondary = Color(0xFFB4C8F4),
            secondaryContainer = Color(0xFF253D65),
            onSecondaryContainer = blue,
            background = ink,
            surface = panel,
            surfaceVariant = Color(0xFF203354),
            onSurfaceVariant = muted,
            error = Color(0xFFFFB4AB),
            surfaceContainer = panel,
            surfaceContainerHigh = Color(0xFF203354),
            surfaceContainerHighest = panel,
            surfaceContainerLow = panel,
            surfaceContainerLowest = ink,
        ),
        shapes = Shapes(
            extraSmall = RoundedCornerShape(16.dp),
            small = RoundedCornerShape(16.dp),
            medium = RoundedCornerShape(24.dp),
            large = RoundedCornerShape(24.dp),
            extraLarge = RoundedCornerShape(28.dp),
        ),
        content = content,
    )
}
