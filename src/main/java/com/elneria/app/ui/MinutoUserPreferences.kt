/*
 * Holds the user's display and voice settings as plain values with defaults. normalized maps them
 * into the sets and ranges that the repository and the theme rely on. dark resolves the theme
 * against the device night mode from a Context, for use outside Compose.
 */
package com.elneria.app.ui

import android.content.Context
import android.content.res.Configuration

/**
 * Normalizing turns fontScale 0.8 into 1, 1.5 into 1.3 and NaN into 1, and turns voice 7 into 4.
 */
data class MinutoUserPreferences(
    val theme: String = "system",
    val accent: String = "blue",
    val buttonEdges: String = "rounded",
    val fontScale: Float = 1f,
    val highContrast: Boolean = false,
    val reduceMotion: Boolean = false,
    val voice: Int = 1
) {
    // Unknown values fall back to defaults; contrast and motion are kept as they are.
    fun normalized(): MinutoUserPreferences =
        copy(
            theme = theme.takeIf { it in setOf("light", "dark", "system") } ?: "system",
            accent = accent.takeIf { it in setOf("blue", "gold", "red", "green") } ?: "blue",
            buttonEdges = buttonEdges.takeIf { it in setOf("square", "soft", "rounded") } ?: "rounded",
            fontScale = fontScale.takeIf { it.isFinite() }?.coerceIn(1f, 1.3f) ?: 1f,
            voice = voice.coerceIn(1, 4)
        )

    /**
     * This does not normalize the value, so an unknown theme string behaves like "system"; the
     * mask keeps only the night bits of uiMode for the comparison.
     */
    fun dark(context: Context): Boolean =
        theme == "dark" || (theme != "light" &&
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES)
}
