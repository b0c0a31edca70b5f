package com.elneria.app

import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elneria.app.data.SecretStore
import com.elneria.app.notifications.PrayerReminders
import com.elneria.app.ui.MinutoLiveFeed
import com.elneria.app.ui.MinutoPreferencesRepository
import com.elneria.app.ui.MinutoUserPreferences
import java.net.ServerSocket
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** MainActivity's shell (issue 6) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * An empty rule: ActivityScenario starts the activities, and the rule finds whichever Compose
     * hierarchy is showing.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * performScrollTo throws when the node is not inside a scrollable container, so that failure
     * is ignored and the click still happens.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Waits for idle first so that a theme change has reached the window. Dark means both bars are
     * rgb(6, 24, 46) with no light-bar flags; light means both bars are white and both light flags
     * are set.
     */
    private fun bars(scenario: ActivityScenario<MainActivity>, dark: Boolean) = rule.waitForIdle().let { scenario }.onActivity {
        assertEquals(if (dark) Color.rgb(6, 24, 46) else Color.WHITE, it.window.statusBarColor)
        assertEquals(it.window.statusBarColor, it.window.navigationBarColor)
        assertEquals(if (dark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, it.window.decorView.systemUiVisibility)
    }

    @Test fun startupShowsAccessWithoutTokenAndGoesStraightToTheAppWithAStoredSession() {
        // Closing the first scenario keeps the stored tokens, so the second launch skips the
        // access screen.
        rule.launchSignedIn().close()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Inicio")
        rule.onNodeWithText("Continuar con Google").assertDoesNotExist()
    }

    @Test fun startupOffersRetryWhenTheServerCannotBeReached() {
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("minuto.apiBase", "http://127.0.0.1:$port/api")
        // A stored token makes startup try to check a session, and that check hits the connection
        // error.
        SecretStore(app).put("access", "at_guardado")
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Reintentar")
        rule.onNodeWithText("No pudimos conectar", substring = true).assertExists()
        StubServer("--port", "$port").use()
        tap("Reintentar")
        rule.waitForText("Continuar con Google") // the server answers now: that token is unknown there, so sign in is asked
        rule.onNodeWithText("Reintentar").assertDoesNotExist()
    }

    @Test fun homeShowsTheCallAndDailyVerseSavesItAndShares() {
        val scenario = rule.launchSignedIn()
        rule.waitForText("Llamado de muestra")
        rule.waitForText("Texto de muestra de", substring = true)
        rule.waitForText("Guardar versículo")
        tap("Guardar versículo")
        rule.waitForText("Versículo guardado en tu cuenta.")
        rule.onNodeWithContentDescription("Compartir").performScrollTo().performClick()
        var chooser = Intent()
        scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share goes through a chooser, and its inner send intent carries the title as the
        // first line of the text.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Llamado de muestra\n"))
    }

    @Test fun homeRetriesAFailedLoad() {
        val server = StubServer()
        val data = server.data.readText()
        // The value of the bible key becomes 1 and its object moves under off, so home loading
        // fails. The original text was read first so it can be put back.
        server.editData { it.replace("\"bible\": {", "\"bible\": 1, \"off\": {") }
        rule.launchSignedIn(server)
        rule.waitUntil(15_000) { MinutoLiveFeed.post != null } // the live feed's call no longer reloads home
        rule.waitForText("Error interno", substring = true)
        server.editData { data }
        tap("Reintentar")
        rule.waitForText("Texto de muestra de", substring = true, seconds = 10)
    }

    @Test fun bottomBarReachesEveryPage() {
        rule.launchSignedIn()
        // Pairs each tab with a text that only its page shows.
        listOf("Biblia" to "Buscar: Juan 3:16", "Orar" to "Escuchar el llamado", "Calendario" to "Calendario de oración",
            "Avisos" to "Tus recordatorios", "Cuenta" to "Validar sesión", "Inicio" to "VERSÍCULO DEL DÍA · RV1909").forEach { (tab, text) ->
            rule.onNodeWithText(tab).performClick()
            rule.waitForText(text)
        }
    }

    /**
     * Uses two accounts. The first changes every setting, which must be saved under its email and
     * survive a restart. The second starts from the suggested values, and its reset must leave the
     * first account's saved values alone.
     */
    @Test fun preferencesChangeEverythingPerAccountSurviveARestartAndReset() {
        val repo = MinutoPreferencesRepository(app)
        var scenario = rule.launchSignedIn()
        val ana = System.getProperty("minuto.stubAccount.email")
        rule.onNodeWithContentDescription("Personalización").performClick()
        listOf("Oscuro", "Dorado", "Rectos", "Voz 3 · Grave").forEach(::tap)
        // Sets the font slider to 1.3 through its SetProgress action.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(1.3f) }
        // Turns on the first two switches on the sheet; in the saved values these show as the two
        // true fields.
        rule.onAllNodes(isToggleable()).apply { get(0).performScrollTo().performClick(); get(1).performScrollTo().performClick() }
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Robolectric's TextToSpeech does not call onInit, so success is reported by hand.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        tap("Escuchar vista previa")
        assertEquals("Colombia en un Minuto. Unidos en oración.", shadowOf(tts).lastSpokenText)
        rule.waitForText("Perfil de voz", substring = true) // the chosen voice profile was applied
        val chosen = repo.read(ana)
        // fontScale is copied from the saved value here and checked on the next line with a
        // tolerance, because float values may not match exactly.
        assertEquals(MinutoUserPreferences("dark", "gold", "square", chosen.fontScale, true, true, 3), chosen)
        assertEquals(1.3f, chosen.fontScale, 0.001f)
        bars(scenario, dark = true)
        rule.onNodeWithText("Listo").performClick()
        scenario.close()

        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Inicio")
        bars(scenario, dark = true)
        rule.onNodeWithText("Cuenta").performClick()
        tap("Cerrar sesión")
        rule.waitForText("Continuar con Google")
        val otro = stubAccount()
        tap("Continuar con Google")
        rule.waitForText("Inicio")
        bars(scenario, dark = false) // the other account has its own (suggested) preferences
        rule.onNodeWithContentDescription("Personalización").performClick()
        tap("Oscuro")
        bars(scenario, dark = true)
        tap("Restablecer valores sugeridos")
        bars(scenario, dark = false)
        assertEquals(MinutoUserPreferences(), repo.read(otro))
        assertEquals(chosen, repo.read(ana))
    }

    @Test fun quickPrayerOpensThePrayer() {
        rule.launchSignedIn()
        rule.onNodeWithContentDescription("Oración rápida").performClick()
        tap("Orar ahora")
        rule.waitForText("Escuchar el llamado")
        rule.onNodeWithText("Llamado de muestra").assertExists()
        rule.onNodeWithText("Orar ahora").assertDoesNotExist()
    }

    @Test fun profileRevalidatesTheSession() {
        // With --token-ttl 1 and the sleep below, the access token expires before validation.
        val server = StubServer("--token-ttl", "1")
        rule.launchSignedIn(server)
        rule.onNodeWithText("Cuenta").performClick()
        rule.waitForText("Ana Prueba")
        rule.onNodeWithText(System.getProperty("minuto.stubAccount.email")).assertExists()
        val store = SecretStore(app)
        val first = store.get("access")
        Thread.sleep(1100) // the access token expires; validation refreshes it
        tap("Validar sesión")
        rule.waitUntil(15_000) { store.get("access") != first }
        rule.waitForText("Validar sesión") // back on the profile with the refreshed session
        store.clearTokens() // a session gone from the phone: validation asks to sign in again
        tap("Validar sesión")
        rule.waitForText("Continuar con Google")
    }

    @Test fun remindersPageListsRemindersAndOpensOne() {
        // A reminder one hour ahead with 5 minutes, made before launch so that the reminders page
        // lists it as "· 5 min".
        PrayerReminders.create(app, "llamado-de-muestra", "Llamado de muestra", "Recordatorio de prueba", 5, Instant.now().plusSeconds(3600), "id-1")
        rule.launchSignedIn()
        rule.onNodeWithText("Avisos").performClick()
        rule.waitForText("· 5 min", substring = true)
        rule.onNodeWithText("· 5 min", substring = true).performScrollTo().performClick()
        rule.waitForText("Escuchar el llamado")
        rule.onNodeWithText("Recordatorio de prueba").assertExists()
        rule.onNodeWithText("5 minutos").assertExists()
    }
}
