/*
 * Builds a Material 3 theme from user preferences and wraps content in it. The settings are
 * normalized first, then resolved into dark or light mode, an accent color, a full color scheme, a
 * single corner shape and a density whose font scale includes the user's factor. The normalized
 * settings are also provided through LocalMinutoUserPreferences, so descendants can read flags the
 * theme does not use itself, such as reduceMotion.
 */
package com.elneria.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Static local: a new value recomposes the whole provided subtree. Readers outside
 * MinutoPreferencesTheme get default preferences.
 */
val LocalMinutoUserPreferences = staticCompositionLocalOf { MinutoUserPreferences() }

@Composable
fun MinutoPreferencesTheme(
    settings: MinutoUserPreferences,
    content: @Composable () -> Unit
) {
    // Normalizing here lets callers pass unvalidated settings.
    val safe = settings.normalized()
    // "system" follows the device night mode as read during composition.
    val dark = when (safe.theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // Any accent other than the three named ones gets the blue color.
    val accent = when (safe.accent) {
        "gold" -> Color(0xFFC18B08)
        "red" -> Color(0xFFC72343)
        "green" -> Color(0xFF168064)
        else -> Color(0xFF2267C8)
    }
    // High contrast replaces the accent only in dark mode; in light mode it instead sets fixed
    // primary and secondary colors below.
    val contrastAccent = if (safe.highContrast && dark) Color(0xFFFFFF00) else accent
    // In dark mode the primary is yellow under high contrast, a lighter blue for the blue accent,
    // and the accent color otherwise.
    val colors = if (dark) darkColorScheme(
        primary = if (safe.highContrast) Color.Yellow else if (safe.accent == "blue") Color(0xFF9DCBFF) else contrastAccent,
        onPrimary = Color(0xFF061728),
        secondary = contrastAccent,
        onSecondary = if (safe.highContrast) Color.Black else Color.White,
        background = if (safe.highContrast) Color.Black else Night,
        onBackground = Color.White,
        surface = if (safe.highContrast) Color.Black else Color(0xFF102D4A),
        onSurface = Color.White,
        surfaceVariant = if (safe.highContrast) Color(0xFF151515) else Color(0xFF1B3A57),
        onSurfaceVariant = Color.White,
        error = Color(0xFFFFB4AB),
        outline = if (safe.highContrast) Color.White else Color(0xFF6D8EAC)
    ) else lightColorScheme(
        primary = if (safe.highContrast) Color(0xFF003A8C) else accent,
        onPrimary = Color.White,
        secondary = if (safe.highContrast) Color(0xFF743500) else contrastAccent,
        onSecondary = Color.White,
        background = Color.White,
        onBackground = Color(0xFF07182B),
        surface = if (safe.highContrast) Color.White else Color(0xFFF5F7FB),
        onSurface = Color(0xFF07182B),
        surfaceVariant = Color(0xFFE8EFF7),
        onSurfaceVariant = Color(0xFF14283E),
        error = Color(0xFFB00020),
        outline = if (safe.highContrast) Color.Black else Color(0xFF64758A)
    )
    val shape = when (safe.buttonEdges) {
        "square" -> RoundedCornerShape(3.dp)
        "soft" -> RoundedCornerShape(11.dp)
        else -> RoundedCornerShape(24.dp)
    }
    // Every shape size uses the corner radius chosen by the user.
    val shapes = Shapes(
        extraSmall = shape, small = shape, medium = shape, large = shape, extraLarge = shape
    )
    val baseDensity = LocalDensity.current
    // Keyed on all three inputs, so a new Density is created only when one of them changes.
    val scaledDensity = remember(baseDensity.density, baseDensity.fontScale, safe.fontScale) {
        // Only fontScale is multiplied, so dp sizes stay the same while sp text grows; system 1.15
        // times user 1.3 gives about 1.5.
        Density(baseDensity.density, baseDensity.fontScale * safe.fontScale)
    }

    // Text is scaled by the user's font preference on top of the system font scale.
    CompositionLocalProvider(
        LocalMinutoUserPreferences provides safe,
        LocalDensity provides scaledDensity
    ) {
        // MaterialTheme sits inside the provider so it and content both see the scaled density.
        MaterialTheme(colorScheme = colors, shapes = shapes, content = content)
    }
}
