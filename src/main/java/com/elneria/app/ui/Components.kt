/*
 * Stateless Compose pieces that draw only what callers pass in as text, flags and click callbacks,
 * and keep no state of their own. Colours come from the package's named values (Blue, Ink, Muted,
 * Surface, Outline, Red, Yellow), so changing one restyles every piece that uses it. Subtle is
 * reused inside ChoiceCard and BusyText, so its style sets their secondary text too.
 */
package com.elneria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pequeños accesorios reutilizables: línea tricolor, encabezados, tarjetas, botones
// y avisos.

@Composable
fun TricolorLine(modifier: Modifier = Modifier) {
    // The weights 2:1:1 give yellow half the row width and blue and red a quarter each, so a 360dp
    // row splits into 180, 90 and 90dp.
    Row(modifier.height(5.dp)) {
        Box(Modifier.weight(2f).fillMaxHeight().background(Yellow))
        Box(Modifier.weight(1f).fillMaxHeight().background(Blue))
        Box(Modifier.weight(1f).fillMaxHeight().background(Red))
    }
}

/**
 * The text is shown uppercased, so callers may pass any case; Kotlin's uppercase() does not depend
 * on the device locale.
 */
@Composable
fun Eyebrow(text: String) {
    Text(
        text.uppercase(),
        color = Blue, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp
    )
}

@Composable
fun Subtle(text: String, modifier: Modifier = Modifier) {
    Text(text, color = Muted, style = MaterialTheme.typography.bodyMedium, modifier = modifier)
}

@Composable
fun Verse(text: String, reference: String, modifier: Modifier = Modifier) {
    Column(
        modifier
            .fillMaxWidth()
            .background(Surface, RoundedCornerShape(20.dp))
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The decorative quotation mark has a line height below its font size, which keeps it from
        // pushing the verse far down.
        Text("“", color = Blue, fontSize = 40.sp, lineHeight = 34.sp)
        Text(text, color = Ink, fontSize = 19.sp, lineHeight = 29.sp, fontFamily = FontFamily.Serif)
        Text(reference, color = Blue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * When enabled is false, Button ignores taps and uses its disabled colours. heightIn sets only a
 * minimum, so long labels can make the button taller.
 */
@Composable
fun PrimaryAction(text: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Blue),
        modifier = modifier.fillMaxWidth().heightIn(min = 54.dp)
    ) { Text(text, style = MaterialTheme.typography.labelLarge) }
}

@Composable
fun OutlineAction(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        modifier = modifier.fillMaxWidth().heightIn(min = 50.dp)
    ) { Text(text) }
}

/**
 * The selected flag changes both the border colour and its width, 2dp instead of 1dp.
 */
@Composable
fun ChoiceCard(title: String, subtitle: String, onClick: () -> Unit, selected: Boolean = false) {
    val border = if (selected) Blue else Outline
    // Modifier order matters here: the outer vertical padding sits outside the border and spaces
    // the cards apart. clickable comes after the border, and the inner padding comes after
    // clickable, so the whole padded area inside the border takes taps.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .border(width = if (selected) 2.dp else 1.dp, color = border, shape = RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(title, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // A subtitle that is empty or only whitespace is left out, so the title stands alone.
            if (subtitle.isNotBlank()) Subtle(subtitle)
        }
        // The arrow has no content description because it only decorates; the AutoMirrored icon
        // flips in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, tint = Blue)
    }
}

@Composable
fun BusyText(text: String = "Cargando…") {
    Row(
        Modifier.padding(vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // No progress value is passed, so the spinner is indeterminate.
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        Subtle(text)
    }
}

/**
 * The close button appears only when onDismiss is given. The notice never hides itself, so the
 * callback must remove it through the caller's own state.
 */
@Composable
fun ErrorNotice(message: String, onDismiss: (() -> Unit)? = null) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF5F4), RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(message, color = Red)
        if (onDismiss != null) TextButton(onClick = onDismiss) { Text("Cerrar") }
    }
}
