package com.elneria.app

/**
 * What the Android build would generate. Each value is a setting (a system property) whose
 * default is what the app names when none is given.
 */
object BuildConfig {
    val GOOGLE_WEB_CLIENT_ID: String get() = System.getProperty("minuto.googleClientId", "")
    val API_BASE: String get() = System.getProperty("minuto.apiBase", "https://app-server.example/api")
    val SITE_API_BASE: String get() = System.getProperty("minuto.siteApiBase", "https://oracion-ejemplo.example/api")
}
