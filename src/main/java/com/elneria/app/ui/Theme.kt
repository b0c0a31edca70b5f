/*
 * Defines the app's light color scheme and typography, and MinutoTheme wraps content in
 * MaterialTheme with both. Code inside MinutoTheme that reads MaterialTheme.colorScheme or
 * MaterialTheme.typography gets these values, while roles and styles not set here keep the
 * Material 3 defaults.
 */
package com.elneria.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * These brand colors are ARGB hex values, and the leading FF makes each one fully opaque.
 */
val Blue = Color(0xFF003893)
val Yellow = Color(0xFFFCD116)
val Red = Color(0xFFCE1126)
val Ink = Color(0xFF18212F)
val Muted = Color(0xFF5F6877)
val Surface = Color(0xFFF4F6F8)
val Outline = Color(0xFFE5E8EC)
/**
 * Only the listed roles are overridden, so the others, such as error or tertiary, keep the
 * lightColorScheme defaults.
 */
private val scheme = lightColorScheme(primary = Blue, onPrimary = Color.White, secondary = Yellow, background = Color.White, onBackground = Ink, surface = Color.White, onSurface = Ink, surfaceVariant = Surface, outline = Outline)
/**
 * Headline and body styles carry explicit line heights (for example, 28 sp text on 34 sp lines),
 * while titleMedium and labelLarge keep the default line height.
 */
private val type = Typography(
    headlineMedium = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif, lineHeight = 34.sp),
    headlineSmall = TextStyle(fontSize = 23.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif, lineHeight = 29.sp),
    titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif),
    bodyLarge = TextStyle(fontSize = 16.sp, fontFamily = FontFamily.SansSerif, lineHeight = 25.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, fontFamily = FontFamily.SansSerif, lineHeight = 21.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif),
)
@Composable fun MinutoTheme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = scheme, typography = type, content = content)
