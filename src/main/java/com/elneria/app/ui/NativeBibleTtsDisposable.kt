/*
 * Releases a TextToSpeech engine when its Compose effect is disposed.
 */
package com.elneria.app.ui

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

internal class NativeBibleTtsDisposable(
    private val tts: TextToSpeech,
) : DisposableEffectResult {
    override fun dispose() {
        // Halt speech before shutdown frees the engine.
        tts.stop()
        tts.shutdown()
    }
}
