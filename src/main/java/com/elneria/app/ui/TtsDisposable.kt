/*
 * Disposal stops any speech in progress, then shuts the engine down for good.
 */
package com.elneria.app.ui

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult

private class TtsDisposable(private val tts: TextToSpeech) : DisposableEffectResult { override fun dispose() { tts.stop(); tts.shutdown() } }
