/*
 * Hosts the Compose UI and turns prayer-notification intents into a prayer to show. The launch
 * intent in onCreate and later ones in onNewIntent both go through parseNotification, which writes
 * the observed notifiedPrayer state that AppRoot receives.
 */
package com.elneria.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.elneria.app.data.Account
import com.elneria.app.data.ApiException
import com.elneria.app.data.GoogleAuth
import com.elneria.app.data.MinutoApi
import com.elneria.app.data.PrayerPost
import com.elneria.app.data.SecretStore
import com.elneria.app.notifications.PrayerReminders
import com.elneria.app.ui.MinutoLiveSync
import com.elneria.app.ui.MinutoPreferencesRepository
import com.elneria.app.ui.MinutoPreferencesTheme
import com.elneria.app.ui.MinutoTheme
import com.elneria.app.ui.NativeAccessScreen
import com.elneria.app.ui.NativeStartupScreen
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so assigning it recomposes content that reads it; null means no prayer came
     * in.
     */
    private var notifiedPrayer by mutableStateOf<PrayerPost?>(null)

    private fun parseNotification(intent: Intent?) {
        val slug = intent?.getStringExtra("prayer_slug")
        if (intent == null || slug.isNullOrBlank()) return
        val minutes = intent.getIntExtra("prayer_minutes", 1)
        // Durations put the intent's minutes first, then drop repeats: minutes 5 gives [5, 1, 10], and
        // a missing extra defaults to 1, giving [1, 5, 10].
        notifiedPrayer = PrayerPost(
            slug = slug,
            title = intent.getStringExtra("prayer_title") ?: "Oración",
            excerpt = intent.getStringExtra("prayer_excerpt") ?: "",
            durations = listOf(minutes, 1, 5, 10).distinct()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.rgb(6, 24, 46)
        window.navigationBarColor = Color.rgb(6, 24, 46)
        window.decorView.systemUiVisibility = 0
        PrayerReminders.ensureChannel(this)
        parseNotification(intent)
        setContent {
            MinutoTheme {
                AppRoot(this, notifiedPrayer)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see this one.
        setIntent(intent)
        parseNotification(intent)
    }
}

/**
 * Maps a failed access attempt to a Spanish message for the access screen. Order matters:
 * ApiException cases are checked first, and only then are message substrings matched. So a non-API
 * error that mentions "Gmail" falls through to the later branches.
 */
private fun explainAccessFailure(error: Exception): String = when {
    error is ApiException && (error.status == 401 || error.status == 403) -> {
        // A 401/403 whose message mentions Gmail gets a specific hint. Any other 401/403,
        // including one with a null message, gets the generic credentials text.
        if (error.message?.contains("Gmail", ignoreCase = true) == true) {
            "El servidor acepta únicamente cuentas Gmail. Selecciona una cuenta @gmail.com."
        } else {
            "No pudimos validar las credenciales de esta cuenta. Intenta nuevamente."
        }
    }
    error is ApiException && error.status in 500..599 -> {
        "El servidor no pudo validar tu sesión. Intenta de nuevo sin borrar tus datos."
    }
    error is ApiException -> "No se pudo completar la solicitud de acceso (HTTP ${error.status})."
    // Non-API errors are classified by substring only. A message that is null matches no branch
    // here and ends in the generic connection text.
    error.message?.contains("28444") == true || error.message?.contains("developer console", ignoreCase = true) == true -> {
        "Google rechazó la configuración de esta aplicación. Revisa el paquete Android y SHA-1 registrados en Google Cloud."
    }
    error.message?.contains("GOOGLE_WEB_CLIENT_ID", ignoreCase = true) == true -> {
        "Falta configurar el cliente OAuth Web para esta compilación."
    }
    else -> "No pudimos conectar con el servicio de acceso. Revisa tu conexión e intenta de nuevo."
}

internal fun appRootValidateAccess(scope: CoroutineScope, authBusy: MutableState<Boolean>, authError: MutableState<String?>, accessStage: MutableState<AccessStage>, api: MinutoApi, user: MutableState<Account?>) {
    // authBusy is shared by validateAccess, login and logout. Only one of them runs at a time,
    // and repeated taps while one is in flight are ignored.
    if (authBusy.value) return
    authBusy.value = true
    authError.value = null
    // The stage moves to VERIFYING before the coroutine starts, so the access screen is
    // replaced immediately. initializing stays false here, so the retry wording is shown.
    accessStage.value = AccessStage.VERIFYING
    scope.launch {
        try {
            user.value = api.me()
            accessStage.value = if (user.value != null) AccessStage.AUTHENTICATED else AccessStage.NEEDS_LOGIN
        } catch (error: Exception) {
            authError.value = explainAccessFailure(error)
            accessStage.value = AccessStage.CANNOT_VERIFY
        } finally {
            authBusy.value = false
        }
    }
}

internal fun appRootLogin(scope: CoroutineScope, authBusy: MutableState<Boolean>, authError: MutableState<String?>, activity: ComponentActivity, api: MinutoApi, user: MutableState<Account?>, accessStage: MutableState<AccessStage>, currentPage: MutableState<Page>) {
    if (authBusy.value) return
    authBusy.value = true
    authError.value = null
    scope.launch {
        try {
            // Any step failing leaves user unchanged and returns to NEEDS_LOGIN with a
            // message. A cancelled chooser returns early and leaves the stage untouched.
            val idToken = GoogleAuth.requestIdToken(activity)
            user.value = api.loginGoogle(idToken)
            accessStage.value = AccessStage.AUTHENTICATED
            currentPage.value = Page.HOME
        } catch (_: GetCredentialCancellationException) {
            // La persona canceló el selector; quedarse en la puerta sin mostrar error.
        } catch (error: Exception) {
            authError.value = explainAccessFailure(error)
            accessStage.value = AccessStage.NEEDS_LOGIN
        } finally {
            authBusy.value = false
        }
    }
}

internal fun appRootLogout(scope: CoroutineScope, authBusy: MutableState<Boolean>, api: MinutoApi, activity: ComponentActivity, user: MutableState<Account?>, launchPost: MutableState<PrayerPost?>, currentPage: MutableState<Page>, accessStage: MutableState<AccessStage>, authError: MutableState<String?>) {
    if (authBusy.value) return
    authBusy.value = true
    scope.launch {
        try {
            // State is only cleared after all three calls succeed. If any call throws, the
            // user stays signed in locally and only the error is shown.
            api.logout()
            api.clearActivePrayer()
            GoogleAuth.clear(activity)
            user.value = null
            launchPost.value = null
            currentPage.value = Page.HOME
            accessStage.value = AccessStage.NEEDS_LOGIN
            authError.value = null
        } catch (error: Exception) {
            authError.value = explainAccessFailure(error)
        } finally {
            authBusy.value = false
        }
    }
}

@Composable
fun AppRoot(activity: ComponentActivity, notified: PrayerPost?) {
    val context = LocalContext.current
    val store = remember { SecretStore(context) }
    val api = remember { MinutoApi(store) }
    val scope = rememberCoroutineScope()

    val currentPage = remember { mutableStateOf(Page.HOME) }
    val user = remember { mutableStateOf<Account?>(null) }
    val preferencesRepository = remember { MinutoPreferencesRepository(context) }
    val preferencesOwnerKey = user.value?.email.orEmpty().trim().lowercase(Locale.ROOT)
    // Re-reads preferences whenever the owner key changes, so a login or logout swaps the theme
    // without a restart.
    val userPreferences = remember(preferencesOwnerKey) { mutableStateOf(preferencesRepository.read(preferencesOwnerKey)) }
    val preferencesOpen = remember { mutableStateOf(false) }
    val preferencesError = remember { mutableStateOf<String?>(null) }
    val initializing = remember { mutableStateOf(true) }
    val accessStage = remember { mutableStateOf(AccessStage.VERIFYING) }
    val authBusy = remember { mutableStateOf(false) }
    val authError = remember { mutableStateOf<String?>(null) }
    val launchPost = remember { mutableStateOf<PrayerPost?>(null) }
    val launchToken = remember { mutableIntStateOf(0) }
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Closes the preferences dialog and drops its error when the owner changes. This stops one
    // account's open dialog from writing into another account's record.
    fun refreshPreferencesOwnerKey() {
        preferencesOpen.value = false
        preferencesError.value = null
    }

    LaunchedEffect(preferencesOwnerKey) {
        refreshPreferencesOwnerKey()
    }

    // Runs once per composition lifetime. Reminder restoration is wrapped in runCatching so a
    // failure there never blocks the session check. initializing is cleared in finally on every
    // path, which switches the startup text to the retry wording.
    LaunchedEffect(Unit) {
        runCatching { PrayerReminders.restore(context) }
        try {
            user.value = api.me()
            // A null from api.me() means no session and sends the user to login. An exception
            // means the session could not be checked, and that stage offers a retry.
            accessStage.value = if (user.value != null) AccessStage.AUTHENTICATED else AccessStage.NEEDS_LOGIN
        } catch (error: Exception) {
            authError.value = explainAccessFailure(error)
            accessStage.value = AccessStage.CANNOT_VERIFY
        } finally {
            initializing.value = false
        }
    }

    // Re-runs only when a different notified post arrives. The token bump lets the prayer screen
    // react even if the same post is delivered twice.
    LaunchedEffect(notified) {
        if (notified != null) {
            launchPost.value = notified
            launchToken.intValue += 1
            currentPage.value = Page.PRAY
        }
    }

    // Ajusta las barras del sistema al tema elegido por la persona.
    SideEffect {
        val isDarkTheme = userPreferences.value.dark(context)
        // Dark themes use a fixed dark bar colour and clear the light-bar flags so the icons stay
        // visible. Light themes use white bars and dark icons on both.
        val barColor = if (isDarkTheme) Color.rgb(6, 24, 46) else Color.WHITE
        activity.window.statusBarColor = barColor
        activity.window.navigationBarColor = barColor
        activity.window.decorView.systemUiVisibility = if (isDarkTheme) {
            0
        } else {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }

    // Composes exactly one screen per stage. The main Scaffold exists only while AUTHENTICATED.
    when (accessStage.value) {
        AccessStage.VERIFYING -> NativeStartupScreen(
            message = if (initializing.value) "Comprobando tu sesión segura…" else "Validando tu cuenta…"
        )
        AccessStage.NEEDS_LOGIN, AccessStage.CANNOT_VERIFY -> NativeAccessScreen(
            busy = authBusy.value,
            error = authError.value,
            canRetry = accessStage.value == AccessStage.CANNOT_VERIFY,
            onLogin = { appRootLogin(scope, authBusy, authError, activity, api, user, accessStage, currentPage) },
            onRetry = { appRootValidateAccess(scope, authBusy, authError, accessStage, api, user) }
        )
        AccessStage.AUTHENTICATED -> {
        // Sincronizador global: sigue activo aunque la persona cambie de sección.
        MinutoLiveSync(api, enabled = accessStage.value == AccessStage.AUTHENTICATED)

        MinutoPreferencesTheme(settings = userPreferences.value) {

        // Los diálogos y el Scaffold quedan dentro del tema personal.
        if (preferencesOpen.value) {
            Dialog(
                onDismissRequest = { preferencesOpen.value = false },
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                PreferencesDialog(
                    repository = preferencesRepository,
                    ownerKey = preferencesOwnerKey,
                    preferences = userPreferences,
                    error = preferencesError,
                    open = preferencesOpen
                )
            }
        }

        // Remembered inside the AUTHENTICATED branch, so this state resets to closed each time the
        // user signs in again.
        val quickPrayerOpen = remember { mutableStateOf(false) }
        if (quickPrayerOpen.value) {
            Dialog(
                onDismissRequest = { quickPrayerOpen.value = false },
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                QuickPrayerDialog(
                    context = context,
                    open = quickPrayerOpen,
                    launchPost = launchPost,
                    launchToken = launchToken,
                    currentPage = currentPage
                )
            }
        }

        Scaffold(
        topBar = {
            AppTopBar(
                onOpen = { quickPrayerOpen.value = true }
            )
        },
        bottomBar = {
            AppBottomBar(
                context = context,
                page = currentPage.value,
                preferences = userPreferences.value,
                onPageChange = { selected ->
                    currentPage.value = selected
                }
            )
        },
        floatingActionButton = {
            AppFloatingButton(
                page = currentPage.value,
                onPreferences = { preferencesOpen.value = true }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
        ) { padding ->
            AppContent(
                api = api,
                scope = scope,
                activity = activity,
                context = context,
                notificationPermission = notificationPermission,
                currentPage = currentPage,
                user = user,
                launchPost = launchPost,
                launchToken = launchToken,
                authBusy = authBusy,
                authError = authError,
                accessStage = accessStage,
                padding = padding
            )
        }
        }
        }
    }
}
