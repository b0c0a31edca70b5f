/*
 * Sets up a TextToSpeech engine for one of four voice profiles, whose display names are in labels.
 * apply sets the locale, may pick a Spanish voice, then sets rate and pitch.
 */
package com.elneria.app.ui

import android.speech.tts.TextToSpeech
import java.util.Locale

object MinutoVoiceProfiles {
    val labels = listOf("Voz 1 · Natural", "Voz 2 · Serena", "Voz 3 · Grave", "Voz 4 · Pausada")

    fun apply(tts: TextToSpeech, selected: Int): String {
        // Out-of-range choices clamp, e.g. 0 becomes 1 and 7 becomes 4.
        val profile = selected.coerceIn(1, 4)
        tts.language = Locale.forLanguageTag(if (profile == 2) "es-ES" else "es-CO")
        val spanishVoices = try {
            // Sorting by name keeps the index-to-voice mapping stable, and a null list or
            // exception gives an empty list.
            tts.voices?.filter { it.locale.language.equals("es", ignoreCase = true) }?.sortedBy { it.name }.orEmpty()
        } catch (_: Exception) {
            emptyList()
        }
        if (spanishVoices.isNotEmpty()) {
            val index = profile - 1
            // With fewer voices than needed it falls back to the first, e.g. two voices and
            // profile 3 pick index 0.
            val voice = if (index in spanishVoices.indices) spanishVoices[index] else spanishVoices.first()
            try {
                tts.voice = voice
            } catch (_: Exception) {
            }
        }
        // Profiles 1 and 4 keep pitch 1.0, so profile 4 differs from profile 1 only in its slower
        // rate.
        val rate = when (profile) {
            2 -> 0.93f
            3 -> 0.90f
            4 -> 0.78f
            else -> 1.00f
        }
        val pitch = when (profile) {
            2 -> 1.10f
            3 -> 0.77f
            else -> 1.00f
        }
        tts.setSpeechRate(rate)
        tts.setPitch(pitch)
        // Only with at least four Spanish voices can each profile get a distinct voice.
        return if (spanishVoices.size >= 4) "Voz española instalada" else "Perfil de voz (las voces disponibles dependen del dispositivo)"
    }
}
