/*
 * Stores MinutoUserPreferences as a small JSON object in a private SharedPreferences file, with
 * one entry per account. save normalizes the values, writes them under short keys and commits
 * synchronously. read parses the same keys with the same defaults and normalizes again, so what it
 * returns always stays within the accepted sets and ranges. Both methods name the entry through
 * accountKey, so an e-mail that differs only in case or surrounding spaces maps to the same entry.
 */
package com.elneria.app.ui

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest

class MinutoPreferencesRepository(
    context: Context
) {
    /**
     * Opened from the application context; the constructor's context is not kept as a field.
     */
    private val prefs = context.applicationContext.getSharedPreferences(
        "minuto_native_user_styles_v1",
        Context.MODE_PRIVATE
    )

    // Preferences are stored per account under a hash of the normalized e-mail.
    private fun accountKey(email: String): String {
        val accountId = email.trim().lowercase()
        // Throws IllegalArgumentException when nothing remains after trimming.
        require(accountId.isNotEmpty()) { "Account identifier is required" }

        val digest = MessageDigest.getInstance("SHA-256")
            .digest(accountId.toByteArray(Charsets.UTF_8))
        // The 32-byte digest becomes 64 lowercase hex characters after the "account_" prefix.
        return "account_" + digest.joinToString("") { byte -> "%02x".format(byte) }
    }

    fun read(email: String): MinutoUserPreferences {
        // A blank e-mail has no entry, so the defaults are returned without touching storage.
        if (email.isBlank()) return MinutoUserPreferences()

        return try {
            // A missing entry parses as "{}", so every opt call falls back to its default and the
            // result equals MinutoUserPreferences().
            val json = JSONObject(prefs.getString(accountKey(email), "{}") ?: "{}")
            // Normalizing after parsing clamps out-of-range stored data, for example a stored font
            // of 2.0 comes back as 1.3.
            MinutoUserPreferences(
                theme = json.optString("theme", "system"),
                accent = json.optString("accent", "blue"),
                buttonEdges = json.optString("edges", "rounded"),
                fontScale = json.optDouble("font", 1.0).toFloat(),
                highContrast = json.optBoolean("contrast", false),
                reduceMotion = json.optBoolean("motion", false),
                voice = json.optInt("voice", 1)
            ).normalized()
        } catch (_: Exception) {
            // Any failure, whether malformed JSON or the require in accountKey, yields defaults
            // instead of an exception.
            MinutoUserPreferences()
        }
    }

    fun save(email: String, candidate: MinutoUserPreferences) {
        // Saving with a blank e-mail silently does nothing.
        if (email.isBlank()) return

        val preferences = candidate.normalized()
        val json = JSONObject()
            .put("theme", preferences.theme)
            .put("accent", preferences.accent)
            .put("edges", preferences.buttonEdges)
            .put("font", preferences.fontScale.toDouble())
            .put("contrast", preferences.highContrast)
            .put("motion", preferences.reduceMotion)
            .put("voice", preferences.voice)

        // commit blocks until the write finishes and reports failure as false, which is turned
        // into an exception here.
        if (!prefs.edit().putString(accountKey(email), json.toString()).commit()) {
            throw IllegalStateException("No se pudo guardar la configuración en este dispositivo")
        }
    }
}
