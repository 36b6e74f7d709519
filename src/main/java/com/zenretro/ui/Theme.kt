package com.zenretro.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The app's colours. */
data class Palette(
    val background: Color,
    val card: Color,
    val accent: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val error: Color,
)

private val Dark = Palette(
    background = Color(0xFF101014),
    card = Color(0xFF1E1E26),
    accent = Color(0xFFE8436B),
    textPrimary = Color(0xFFF4F4F8),
    textSecondary = Color(0xFFC4C4CE),
    textMuted = Color(0xFF8C8C98),
    error = Color(0xFFFF6B6B),
)

val LocalPalette = staticCompositionLocalOf { Dark }

@Composable
fun ReelTheme(content: @Composable () -> Unit) {
    val p = Dark
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = p.accent, background = p.background, surface = p.card,
            onBackground = p.textPrimary, onSurface = p.textPrimary, error = p.error,
        ),
    ) {
        CompositionLocalProvider(LocalPalette provides p, content = content)
    }
}
