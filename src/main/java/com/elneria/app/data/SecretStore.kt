package com.elneria.app.data

import android.content.Context

/** The session tokens and the active prayer, kept in the app's private preferences. */
class SecretStore(context: Context) {
    private val prefs = context.getSharedPreferences("minuto_secrets", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    fun put(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    fun clearTokens() {
        prefs.edit().remove("access").remove("refresh").apply()
    }
}
