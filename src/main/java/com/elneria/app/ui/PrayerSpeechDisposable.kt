/*
 * Halts ongoing speech, then frees the TextToSpeech engine, when its effect is disposed.
 */
package com.elneria.app.ui

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult

class PrayerSpeechDisposable(
    private val tts: TextToSpeech,
) : DisposableEffectResult {

    override fun dispose() {
        tts.stop()
        tts.shutdown()
    }
}
