/*
 * Drives MainActivity's prayer screen under Robolectric with Compose test rules, covering how the
 * screen is reached, the countdown and its server-verified finish, the error row and retry,
 * reading aloud, and scheduling. Most tests sign in with launchSignedIn, reach the screen through
 * enterFromHome, and wait for visible text before acting, because content arrives from StubServer
 * asynchronously. Server outcomes are then read back through MinutoApi's prayerCalendar for the
 * current month. One test calls finish directly with its own state holders instead of going
 * through the screen.
 */
package com.elneria.app.ui

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elneria.app.MainActivity
import com.elneria.app.StubServer
import com.elneria.app.data.MinutoApi
import com.elneria.app.data.PrayerSession
import com.elneria.app.data.SecretStore
import com.elneria.app.launchSignedIn
import com.elneria.app.stubAccount
import com.elneria.app.stubIdToken
import com.elneria.app.notifications.PrayerReminders
import com.elneria.app.waitForText
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

/** MainActivity's Orar page (PrayerFlowScreen) against the stand-in server, a prayer minute = 2 s. */
@RunWith(RobolectricTestRunner::class)
class PrayerFlowTest {
    /**
     * An empty rule sets no content of its own; each test launches MainActivity through an
     * ActivityScenario, and the rule finds that activity's compose hierarchy.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so each use asks ApplicationProvider again and picks up the application of the
     * running test.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * performScrollTo needs a scrollable ancestor, so this helper only suits nodes inside the
     * screens' scrolling content; tab labels such as "Avisos" are clicked directly.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Signed in, home's call loaded, into the prayer through "ENTRAR A LA ORACIÓN". */
    private fun enterFromHome(): ActivityScenario<MainActivity> {
        val scenario = rule.launchSignedIn()
        // Home must have loaded its call before the entry button leads anywhere.
        rule.waitForText("Llamado de muestra")
        click("ENTRAR A LA ORACIÓN")
        // "Comenzar oración" marks that the prayer screen has loaded.
        rule.waitForText("Comenzar oración")
        return scenario
    }

    @Test fun opensFromHomeFromAReminderAndFromANotification() {
        val scenario = enterFromHome()
        rule.onNodeWithText("LLAMADO A ORACIÓN").assertExists()
        rule.waitForText("Texto de muestra del llamado a oración.", substring = true)
        // With no other source of minutes, the screen selects one minute by default.
        rule.onNodeWithText("1 minuto").assertIsSelected()
        // Avisos: a reminder's card opens its post with its minutes first.
        PrayerReminders.create(context, "llamado-de-muestra", "Aviso de prueba", "Extracto del aviso", 10, Instant.now().plusSeconds(3600), UUID.randomUUID().toString())
        // The reminder created just before, with 10 minutes and due an hour ahead, is listed on
        // the Avisos tab.
        rule.onNodeWithText("Avisos").performClick()
        click("Aviso de prueba")
        rule.waitForText("Comenzar oración")
        rule.onNodeWithText("Extracto del aviso").assertExists()
        // The reminder's minutes replace the default selection.
        rule.onNodeWithText("10 minutos").assertIsSelected()
        // A notification's intent opens MainActivity (still signed in) on the Orar page.
        scenario.close()
        // A fresh activity after closing the first still opens signed in, and the four extras set
        // the title, excerpt and minutes instead of home's call.
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)
            .putExtra("prayer_slug", "llamado-de-muestra").putExtra("prayer_title", "Aviso notificado")
            .putExtra("prayer_excerpt", "Extracto notificado").putExtra("prayer_minutes", 5))
        rule.waitForText("Comenzar oración")
        rule.onNodeWithText("Aviso notificado").assertExists()
        rule.onNodeWithText("Extracto notificado").assertExists()
        rule.onNodeWithText("5 minutos").assertIsSelected()
    }

    @Test fun theChosenDurationIsTheServerSessionsLength() {
        enterFromHome()
        click("5 minutos")
        click("Comenzar oración")
        // Waiting for this text confirms the session started; the check that follows accepts 0:06
        // to 0:10 to allow for seconds lost while waiting.
        rule.waitForText("Orando… el servidor verifica el tiempo completo.")
        // 5 minutes of 2 s: the countdown starts near 0:10.
        assertTrue((6..10).any { rule.onAllNodesWithText("0:%02d".format(it)).fetchSemanticsNodes().isNotEmpty() })
    }

    @Test fun startCountsDownAndCompletesWithTheServer() {
        enterFromHome()
        click("Comenzar oración")
        rule.waitForText("Orando… el servidor verifica el tiempo completo.")
        // "0:0" matches any display below 0:10, which a one-minute session of 2 s shows from its
        // start.
        rule.waitForText("0:0", substring = true)
        rule.waitForText("Oración completada y verificada.")
        // A completed count of 1 for the month shows the server recorded the finish, not only the
        // screen.
        val stats = runBlocking { MinutoApi(SecretStore(context)).prayerCalendar(YearMonth.now().toString()) }.getJSONObject("stats")
        assertEquals(1, stats.getInt("completed"))
    }

    /** The screen's clock never ends before the server's, so finish is driven here with the screen's states. */
    @Test fun anEarlyFinishReArmsTheCountdownWithTheSecondsTheServerStillWants() {
        StubServer.shared.use()
        val api = MinutoApi(SecretStore(context))
        // Signs the account in through the API and starts a one-minute session on the current
        // prayer, so the server wants about 2 s before it accepts a finish.
        val session = runBlocking { stubAccount(); api.loginGoogle(stubIdToken()); api.start(api.currentPrayer()!!, 1) }
        val active = mutableStateOf<PrayerSession?>(session)
        val error = mutableStateOf<String?>(null)
        val remaining = mutableIntStateOf(0)
        val completed = mutableStateOf(false)
        val endsAt = mutableLongStateOf(0L)
        // coroutineScope makes finishNow wait for anything finish launches in that scope; the
        // fresh false state is the one argument the test never checks.
        fun finishNow() = runBlocking { coroutineScope { finish(this, active, mutableStateOf(false), api, error, remaining, completed, endsAt) } }
        // Called at once after start, before the server's time has passed.
        finishNow()
        // The seconds the server still wants, at most 2 here, go into remaining and push endsAt
        // into the future, while the session stays active with no error.
        assertTrue(remaining.intValue in 1..2)
        assertTrue(endsAt.longValue > System.currentTimeMillis())
        assertEquals(session, active.value)
        assertFalse(completed.value)
        assertNull(error.value)
        // Each try sleeps until endsAt, or not at all if it has passed, then finishes again, with
        // at most three tries; for example remaining 2 means about 2 s of sleep, after which the
        // finish completes.
        repeat(3) { if (!completed.value) { Thread.sleep((endsAt.longValue - System.currentTimeMillis()).coerceAtLeast(0)); finishNow() } }
        assertTrue(completed.value)
        // A completed finish also clears the active session.
        assertNull(active.value)
    }

    @Test fun aMissingCallShowsTheErrorRowAndRetryReloads() {
        val scenario = rule.launchSignedIn()
        // The data text is kept so that the finally block restores it even when the wait fails.
        val original = StubServer.shared.data.readText()
        try {
            // Renaming the current_call key leaves the server with no call to return.
            StubServer.shared.editData { it.replace("\"current_call\"", "\"no_call\"") }
            rule.onNodeWithText("Orar").performClick()
            rule.waitForText("No hay un llamado a oración vigente en este momento.")
        } finally {
            // Restored before Reintentar is pressed, so the retry loads the call again.
            StubServer.shared.editData { original }
        }
        click("Reintentar")
        rule.waitForText("Comenzar oración")
        rule.onNodeWithText("Llamado de muestra").assertExists()
        rule.onNodeWithText("No hay un llamado a oración vigente en este momento.").assertDoesNotExist()
        scenario.close()
    }

    @Test fun readsTheCallAloudWithThePreferencesVoice() {
        // Four voices with the same locale; the order they are added sets the order the preference
        // indexes into.
        listOf("es-a", "es-b", "es-c", "es-d").forEach {
            ShadowTextToSpeech.addVoice(Voice(it, Locale("es", "CO"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        }
        val scenario = rule.launchSignedIn()
        // Preferences are keyed by the signed-in email; recreate makes the activity read the saved
        // voice.
        MinutoPreferencesRepository(context).save(System.getProperty("minuto.stubAccount.email")!!, MinutoUserPreferences(voice = 2))
        scenario.recreate()
        rule.waitForText("Llamado de muestra")
        click("ENTRAR A LA ORACIÓN")
        rule.waitForText("Escuchar el llamado")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test fires the init listener itself with SUCCESS, on the UI thread, before the play
        // button is used.
        rule.runOnUiThread { tts.onInitListener.onInit(TextToSpeech.SUCCESS) }
        click("Escuchar el llamado")
        rule.waitForText("Voz española instalada")
        assertTrue(tts.lastSpokenText.startsWith("Llamado de muestra. Texto de muestra del llamado a oración."))
        // Preference 2 selects "es-b", the second of the four voices, yet the language is set to
        // es-ES rather than the voices' es-CO.
        assertEquals("es-b", tts.currentVoice.name)
        assertEquals(Locale.forLanguageTag("es-ES"), tts.currentLanguage)
    }

    /** Picks the day and time in the schedule form's date and time dialogs. */
    private fun pick(day: LocalDate, hour: Int, minute: Int) {
        click("Seleccionar fecha y hora")
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months start at 0, hence monthValue - 1; pressing the positive button
        // is what makes the time dialog the latest one.
        rule.runOnUiThread { date.updateDate(day.year, day.monthValue - 1, day.dayOfMonth); date.onClick(date, Dialog.BUTTON_POSITIVE) }
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        rule.runOnUiThread { time.updateTime(hour, minute); time.onClick(time, Dialog.BUTTON_POSITIVE) }
    }

    @Test fun schedulingOneDayGivesAServerCommitmentAndALocalReminderUnderItsId() {
        enterFromHome()
        click("Agendar mi momento")
        rule.waitForText("AGENDA TU MOMENTO")
        val day = LocalDate.now().plusDays(1)
        // Tomorrow at 10:00 local time is always in the future.
        pick(day, 10, 0)
        click("Confirmar compromiso de un minuto")
        rule.waitForText("Tu oración quedó agendada para", substring = true)
        // The expected instant uses the device zone, the same one the form's local pick is read
        // in.
        val at = LocalDateTime.of(day.year, day.monthValue, day.dayOfMonth, 10, 0).atZone(ZoneId.systemDefault()).toInstant()
        // single() also asserts that exactly one local reminder exists.
        val reminder = PrayerReminders.list(context).single()
        assertEquals(at, Instant.parse(reminder.scheduledFor))
        val upcoming = runBlocking { MinutoApi(SecretStore(context)).prayerCalendar(YearMonth.now().toString()) }.getJSONArray("upcoming")
        assertEquals(1, upcoming.length())
        // The local reminder carries the id of the server's commitment.
        assertEquals(upcoming.getJSONObject(0).getString("id"), reminder.id)
        rule.onNodeWithText("Agendar mi momento").assertExists()
    }

    @Test fun aTimeInThePastIsRefused() {
        enterFromHome()
        click("Agendar mi momento")
        // Today at 00:00 is already past at any moment of the day.
        pick(LocalDate.now(), 0, 0)
        click("Confirmar compromiso de un minuto")
        rule.waitForText("Selecciona una fecha futura.")
        rule.onNodeWithText("AGENDA TU MOMENTO").assertExists()
        // The refused form leaves no local reminder behind.
        assertTrue(PrayerReminders.list(context).isEmpty())
        click("← Volver al panel")
        rule.waitForText("Comenzar oración")
    }
}
