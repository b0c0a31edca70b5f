/*
 * Obtains a Google ID token through the Android Credential Manager, and clears the stored
 * credential state. requestIdToken stops early when the configured web client ID is blank. It then
 * asks for any Google account on the device, with auto-select off. It returns the token only when
 * the response is a custom credential of the Google ID token type.
 */
package com.elneria.app.data

import androidx.activity.ComponentActivity
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.elneria.app.BuildConfig
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

object GoogleAuth {
    suspend fun requestIdToken(activity: ComponentActivity): String {
        val serverClientId = BuildConfig.GOOGLE_WEB_CLIENT_ID
        // A blank client ID is rejected before any credential request is made.
        if (serverClientId.isBlank()) {
            throw IllegalStateException("Configura GOOGLE_WEB_CLIENT_ID en ~/.gradle/gradle.properties antes de ingresar con Google.")
        }
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setAutoSelectEnabled(false)
            .setServerClientId(serverClientId)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
        val response = CredentialManager.create(activity).getCredential(activity, request)
        // A non-custom credential, or a custom one of another type, ends in an
        // IllegalStateException instead of a token.
        val credential = response.credential as? CustomCredential
            ?: throw IllegalStateException("Google no entregó una credencial compatible.")
        if (credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            throw IllegalStateException("Google no entregó el ID token esperado.")
        }
        return GoogleIdTokenCredential.createFrom(credential.data).idToken
    }

    suspend fun clear(activity: ComponentActivity) {
        // Failures while clearing are swallowed, so callers get no exception from this step.
        runCatching {
            CredentialManager.create(activity).clearCredentialState(ClearCredentialStateRequest())
        }
    }
}
