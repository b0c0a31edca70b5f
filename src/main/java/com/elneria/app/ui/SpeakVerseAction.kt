/*
 * Click handler that speaks one verse. The text is the verse reference, a period and a space, then
 * the verse text, passed to speak with the shared state.
 */
package com.elneria.app.ui

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState

internal class SpeakVerseAction(
    private val verse: BibleVerse,
    private val tts: TextToSpeech,
    private val pref: MinutoUserPreferences,
    private val ttsReady: MutableState<Boolean>,
    private val message: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        speak(tts, pref, ttsReady, message, verse.reference + ". " + verse.text)
    }
}
