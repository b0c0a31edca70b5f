/*
 * Shows the current MinutoUserPreferences and lets the user edit them. Every control builds a copy
 * of `settings` with one field changed and passes it to `onChange`. The screen keeps no copy of
 * its own, so what it shows is whatever the caller passes back on the next recomposition. It also
 * owns an Android TextToSpeech engine for the voice preview: the engine is created when the screen
 * enters composition and stopped and shut down when it leaves. Multiple-choice settings go through
 * PreferencesSegment, which lays the options out in rows of three equal-width buttons.
 */
package com.elneria.app.ui

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.round

/**
 * Stateless towards its caller: nothing changes on screen until the caller feeds the updated
 * preferences back in as `settings`.
 */
@Composable
fun MinutoPreferencesScreen(
    settings: MinutoUserPreferences,
    onChange: (MinutoUserPreferences) -> Unit,
    errorMessage: String?,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Becomes true only when the engine's init callback reports SUCCESS. On any other status it
    // stays false, so the preview button stays disabled and shows the "preparing" label.
    var ready by remember { mutableStateOf(false) }
    var tts by remember { mutableStateOf<TextToSpeech?>(null) }
    var previewStatus by remember { mutableStateOf<String?>(null) }

    // Keyed on `context`, so a new context stops and shuts down the old engine before a new one is
    // built. Clearing `tts` on dispose keeps the click handler from reaching an engine that has
    // been shut down.
    DisposableEffect(context) {
        val speech = TextToSpeech(context) { status ->
            ready = status == TextToSpeech.SUCCESS
        }
        tts = speech
        onDispose {
            speech.stop()
            speech.shutdown()
            tts = null
        }
    }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("PERSONALIZACIÓN", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            TextButton(onClose) { Text("Listo") }
        }
        Text("A tu manera.", color = MaterialTheme.colorScheme.onBackground, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        Text("Los cambios se aplican inmediatamente y se guardan para esta cuenta en el teléfono.", color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp, lineHeight = 20.sp)
        // A null, empty or whitespace-only message shows nothing.
        errorMessage?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) }

        PreferencesLabel("APARIENCIA")
        Text("Modo de visualización", color = MaterialTheme.colorScheme.onBackground)
        // Each option is a stored key paired with its visible label. A button is highlighted only
        // when `settings.theme` equals its key exactly, so an unknown stored value leaves all
        // three buttons unselected.
        PreferencesSegment(listOf("light" to "Claro", "dark" to "Oscuro", "system" to "Auto"), settings.theme) { onChange(settings.copy(theme = it)) }
        Text("Color de los botones", color = MaterialTheme.colorScheme.onBackground)
        PreferencesSegment(listOf("blue" to "Azul", "gold" to "Dorado", "red" to "Rojo", "green" to "Verde"), settings.accent) { onChange(settings.copy(accent = it)) }
        Text("Bordes de los botones", color = MaterialTheme.colorScheme.onBackground)
        PreferencesSegment(listOf("square" to "Rectos", "soft" to "Suaves", "rounded" to "Redondos"), settings.buttonEdges) { onChange(settings.copy(buttonEdges = it)) }
        // This button is disabled so that clicks do nothing. Its disabled colours are overridden
        // with the primary colour pair so it looks like an active button in the current scheme.
        Button(onClick = {}, enabled = false, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, colors = ButtonDefaults.buttonColors(disabledContainerColor = MaterialTheme.colorScheme.primary, disabledContentColor = MaterialTheme.colorScheme.onPrimary)) { Text("Vista previa del botón") }

        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
        PreferencesLabel("LECTURA Y AUDIO")
        // The label truncates with toInt, so a scale of 1.25 reads "125 %". The slider below
        // rounds (value − 1) / 0.05 to the nearest whole step and clamps to 1..1.30. For example,
        // dragging to 1.12 gives 2.4, which rounds to 2 and stores 1.10. The slider position is
        // clamped as well, so a stored value outside the range sits at one end.
        Text("Tamaño de letra · ${(settings.fontScale * 100).toInt()} %", color = MaterialTheme.colorScheme.onBackground)
        // The chosen scale snaps to 5 % steps
        Slider(value = settings.fontScale.coerceIn(1f, 1.30f), onValueChange = { onChange(settings.copy(fontScale = (1f + (round((it - 1f) / 0.05f) * 0.05f)).coerceIn(1f, 1.30f))) }, valueRange = 1f..1.30f)
        Text("Ejemplo: Tu palabra es luz para mi camino.", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)

        Text("Elige tu voz para oraciones y futuras lecturas nativas", color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp)
        // Voice keys are one-based indices turned into strings, so the first label maps to "1".
        // Selection compares these keys with `settings.voice.toString()`. If a key fails to parse,
        // the voice falls back to 1.
        PreferencesSegment(MinutoVoiceProfiles.labels.mapIndexed { index, label -> (index + 1).toString() to label }, settings.voice.toString()) { onChange(settings.copy(voice = it.toIntOrNull() ?: 1)) }
        OutlinedButton(onClick = {
            tts?.let { speech ->
                if (ready) {
                    // The profile is applied to the engine before `speak`, so the preview uses the
                    // selected voice. Whatever text `apply` returns replaces the hint text below
                    // the button.
                    previewStatus = MinutoVoiceProfiles.apply(speech, settings.voice)
                    // QUEUE_FLUSH cuts off any preview that is still playing, so repeated taps
                    // restart the sentence instead of queueing it. The utterance ID is the same on
                    // every call.
                    speech.speak("Colombia en un Minuto. Unidos en oración.", TextToSpeech.QUEUE_FLUSH, null, "minuto_settings_preview")
                }
            }
        }, enabled = ready, modifier = Modifier.fillMaxWidth()) { Text(if (ready) "Escuchar vista previa" else "Preparando voz de Android…") }
        // Until the first preview is played, this shows a fixed explanation of the four voice
        // modes.
        Text(previewStatus ?: "Las cuatro modalidades ajustan ritmo, entonación y voz española disponible.", color = MaterialTheme.colorScheme.onBackground, fontSize = 11.sp, lineHeight = 16.sp)

        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
        PreferencesLabel("ACCESIBILIDAD")
        // Each switch shows one boolean field and writes back only that field. The label column
        // takes the remaining width, so the switch stays at the right edge.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text("Alto contraste", color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.Bold); Text("Mayor diferencia entre texto y fondo", color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp) }; Switch(settings.highContrast, { onChange(settings.copy(highContrast = it)) }) }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text("Reducir movimiento", color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.Bold); Text("Preferencia para animaciones nativas", color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp) }; Switch(settings.reduceMotion, { onChange(settings.copy(reduceMotion = it)) }) }

        // Hands the caller a MinutoUserPreferences built with its constructor defaults, resetting
        // every field on this screen at once.
        OutlinedButton({ onChange(MinutoUserPreferences()) }, Modifier.fillMaxWidth()) { Text("Restablecer valores sugeridos") }
        Spacer(Modifier.height(10.dp))
    }
}

/**
 * Section heading in the primary colour, with slightly wider letter spacing than the top
 * "PERSONALIZACIÓN" label.
 */
@Composable
private fun PreferencesLabel(value: String) = Text(value, color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)

/**
 * Takes pairs of stored key and visible label, and reports the key of the tapped button through
 * `onSelect`. More than one button is highlighted only if keys repeat.
 */
@Composable
private fun PreferencesSegment(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // chunked(3) splits the options into rows of at most three, and each button gets weight 1
        // within its row.
        options.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                row.forEach { (value, label) ->
                    val active = selected == value
                    OutlinedButton(
                        onClick = { onSelect(value) },
                        modifier = Modifier.weight(1f).heightIn(min = 46.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (active) MaterialTheme.colorScheme.primary else Color.Transparent,
                            contentColor = if (active) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onBackground,
                        ),
                        border = BorderStroke(1.dp, if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline),
                        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 6.dp),
                    ) { Text(label, fontSize = 11.sp, textAlign = TextAlign.Center) }
                }
                // Pads a short final row with weighted spacers so its buttons keep a third of the
                // width. For example, the four accent colours become rows of 3 and 1, and the
                // second row gets two spacers.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
