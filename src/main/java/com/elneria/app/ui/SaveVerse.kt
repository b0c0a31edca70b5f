/*
 * Saves a verse to the user's account through the API and reports the outcome as a feedback
 * message.
 */
package com.elneria.app.ui

import androidx.compose.runtime.MutableState

import com.elneria.app.data.MinutoApi

internal suspend fun saveVerse(api: MinutoApi, verse: MinutoDailyLive, feedback: MutableState<String?>) {
  try {
    api.bibleSave(verse.bookCode, verse.chapter, verse.verse)
    feedback.value = "Versículo guardado en tu cuenta."
  } catch (e: Exception) {
    feedback.value = "No se pudo guardar: ${e.message ?: "error de conexión"}"
  }
}
