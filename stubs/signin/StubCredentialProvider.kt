// Stand-in for Google's sign-in service, for runs where it can't be had (Robolectric here); it is
// not part of the app (test scope only). androidx.credentials loads it as the device's credential
// provider: the manifest entry in AndroidManifest-fragment.xml (merged by tools/android-res.sh)
// names it, and the library falls back to that entry when the device has no framework Credential
// Manager (NoFrameworkCredentialManager below sees to that under Robolectric). It answers a
// GetGoogleIdOption with a Google ID token credential for the account named by the settings (system
// properties) minuto.stubAccount.email and minuto.stubAccount.name; the token is an unsigned JWT
// (alg none) whose aud is the option's server client ID, the form that stubs/minuto_server.py
// reads. With no account set it answers as a device without a Google account
// (NoCredentialException). Clearing credential state always succeeds.
package com.elneria.app.stubs

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowServiceManager
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executor

class StubCredentialProvider(context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = System.getProperty("minuto.stubAccount.email").orEmpty()
        val name = System.getProperty("minuto.stubAccount.name") ?: email.substringBefore('@')
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        executor.execute {
            if (email.isBlank() || option == null) {
                callback.onError(NoCredentialException("No hay cuentas de Google en este dispositivo."))
            } else {
                val credential = GoogleIdTokenCredential.Builder().setId(email).setDisplayName(name)
                    .setIdToken(idToken(option.serverClientId, email, name)).build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    // base64url(header).base64url(payload). with an empty signature; sub is a stable id from the email.
    private fun idToken(audience: String, email: String, name: String): String {
        val part = { json: JSONObject -> Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray()) }
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
            .put("sub", UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString())
            .put("email", email).put("email_verified", true).put("name", name)
        return part(header) + "." + part(payload) + "."
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("La cuenta de prueba no guarda credenciales.")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}

// Robolectric (SDK 34+) has a framework "credential" system service that never answers, and the
// library prefers it to the manifest's provider; this Robolectric plugin (listed in
// META-INF/services here) takes that service away before each test, as on a device without one.
class NoFrameworkCredentialManager : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
}
