package com.elneria.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebView
import com.elneria.app.notifications.PrayerReminders
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWebView

/** RedesignActivity against the stand-in server; the test plays the page (Robolectric's WebView runs no JS). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RedesignActivityTest.RecordingWebView::class])
class RedesignActivityTest {
    /**
     * Shadow WebView that keeps each evaluateJavascript call, script and callback, in arrival
     * order instead of running it; pageFinished answers the callbacks later.
     */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        val calls = mutableListOf<Pair<String, ValueCallback<String>?>>()
        @Implementation override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) { calls += script to callback }
    }

    private lateinit var controller: ActivityController<RedesignActivity>
    private lateinit var view: WebView
    private lateinit var page: RecordingWebView
    private val activity get() = controller.get()
    private val scripts get() = page.calls.map { it.first }
    /**
     * The startup cover is the WebView's sibling at index 1 of the same parent; the tests read its
     * child at 1 as the message text and click its child at 2 to try again.
     */
    private val cover get() = (view.parent as ViewGroup).getChildAt(1) as ViewGroup
    /**
     * Runs the main-looper tasks due within ms of virtual time; with 0 it runs only those already
     * due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Starts the activity (new stub account, returned; [setup] may change settings), plays the startup. */
    private fun launch(server: StubServer = StubServer.shared, intent: Intent? = null, probe: String = "true", setup: () -> Unit = {}): String {
        // setup runs after server.use() and stubAccount, so settings it changes take effect over
        // theirs for this launch.
        server.use(); val email = stubAccount(); setup()
        controller = Robolectric.buildActivity(RedesignActivity::class.java, intent).setup()
        // Expects the content view's first child to be a container whose first child is the
        // WebView; the cover sits next to it.
        view = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        page = Shadow.extract(view)
        pageFinished(probe)
        return email
    }

    /** onPageFinished, then each script's callback in turn; the readiness probe gets [probe]. */
    private fun pageFinished(probe: String) {
        // The activity must have loaded its page through loadDataWithBaseURL, with the draw
        // function in it, before startup is replayed.
        assertTrue("function draw(" in page.lastLoadDataWithBaseURL.data)
        var i = page.calls.size
        page.webViewClient.onPageFinished(view, "")
        // Only calls made after onPageFinished are answered. The loop re-reads the size on each
        // pass, so scripts sent from inside a callback are answered too. The readiness probe (the
        // script starting with Boolean(window.MinutoReplica) gets probe; every other callback gets
        // the JSON null.
        while (i < page.calls.size) page.calls[i++].let { (js, done) -> done?.onReceiveValue(if (js.startsWith("Boolean(window.MinutoReplica")) probe else "null") }
    }

    /**
     * Calls the object registered as MinutoNative directly, as page JavaScript would, then runs
     * what it posted to the main looper.
     */
    private fun perform(action: String, json: String = "{}") =
        (page.getJavascriptInterface("MinutoNative") as RedesignActivity.NativePort).perform(action, json).also { idle() }

    private fun waitFor(what: String, ok: () -> Boolean) {
        // Uses a wall-clock deadline of 20 seconds. Each pass sleeps 25 ms of real time for
        // background work and advances the looper by 60 ms so delayed tasks run. On timeout the
        // message lists every recorded script, each cut to 150 characters.
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "no $what in ${scripts.map { it.take(150) }}" }
            Thread.sleep(25); idle(60)
        }
    }

    /** Waits for a script with [fragment] at index [from] or later; returns its index. */
    private fun js(fragment: String, from: Int = 0): Int {
        // Returns an absolute index into scripts, so js(b, js(a)) checks that b was sent at or
        // after a. Example: with scripts [x, a, b], js(a) is 1 and js(b, 1) is 2.
        waitFor(fragment) { scripts.drop(from).any { fragment in it } }
        return from + scripts.drop(from).indexOfFirst { fragment in it }
    }

    /**
     * Parses the text between the first opening and the last closing parenthesis as a JSON object,
     * so it fits scripts shaped like name({...}); it throws if that text is not an object.
     */
    private fun arg(fragment: String, from: Int = 0) = js(fragment, from).let { JSONObject(scripts[it].substringAfter("(").substringBeforeLast(")")) }

    /**
     * Takes Any? so ShadowDialog.getLatestDialog() can be passed straight in; it fails with a
     * ClassCastException if that dialog is not an AlertDialog.
     */
    private fun clickOk(dialog: Any?) { (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    /**
     * There is no session at first, so checking ends in signedOut, and auth-google then sends the
     * stub account in setAccount. The second launch shows the session survives a restart, because
     * checking ends in authenticated. The account dialog still shows the first email, its OK signs
     * out, and account pressed while signed out starts sign-in again.
     */
    @Test fun startupGateSignInNextStartAndAccountDialogSignOut() {
        val email = launch()
        assertTrue(activity.pageReady && cover.visibility == View.GONE && scripts.any { "BibleHost?.install(" in it })
        js("signedOut()", js("AuthGate?.checking()"))
        perform("auth-google")
        assertEquals(email, arg("setAccount(", js("AuthGate?.loading()")).getString("email"))
        js("authenticated()")
        launch()
        js("authenticated()", js("AuthGate?.checking()"))
        // Later searches start here so that scripts from startup cannot match them.
        val from = scripts.size
        perform("account")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Mi cuenta $email", "${shadowOf(dialog).title} ${shadowOf(dialog).message}")
        clickOk(dialog)
        js("signedOut('Tu sesion esta cerrada.", js("setAccount(null)", from))
        perform("account")
        js("authenticated()", js("AuthGate?.loading()", from))
    }

    /**
     * A false readiness probe leaves the cover showing an error. After the click and 30 virtual
     * seconds without an answer the text changes, and a true probe then makes the page ready.
     */
    @Test fun startupAndSignInErrorPaths() {
        launch(probe = "false")
        assertTrue("No se pudo iniciar" in (cover.getChildAt(1) as android.widget.TextView).text)
        cover.getChildAt(2).performClick()
        idle(30_000)
        assertTrue("tardando" in (cover.getChildAt(1) as android.widget.TextView).text)
        pageFinished("true")
        assertTrue(activity.pageReady)
        // server unreachable: unavailable; Reintentar checks again
        activity.getSharedPreferences("minuto_secrets", 0).edit().putString("access", "x").commit()
        launch { System.setProperty("minuto.apiBase", "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}/api") }
        // The +1 skips the unavailable() from startup, so the search below only matches the one
        // that follows the retry.
        val from = js("AuthGate?.unavailable()") + 1
        perform("auth-retry")
        js("unavailable()", js("AuthGate?.checking()", from))
        // stale token: signed out; a non-Gmail account fails
        launch()
        js("signedOut()")
        stubAccount("ana@empresa.co")
        perform("auth-google")
        js("failed(\"No se pudo validar la cuenta")
    }

    /**
     * Uses its own StubServer so that editData does not change the shared server's data for other
     * tests.
     */
    @Test fun currentCallShowsThenUpdatesLive() {
        val server = StubServer()
        launch(server)
        val post = arg("applyPost(")
        assertEquals("Llamado de muestra", post.getString("title"))
        assertTrue(post.getBoolean("active") && "Texto de muestra del llamado" in post.getString("body"))
        // The new title must reach the page through applyLivePost with no further action from the
        // test.
        server.editData { it.replace("Llamado de muestra", "Llamado renovado") }
        assertEquals("Llamado renovado", arg("applyLivePost(").getString("title"))
    }

    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Test fun shareAndListenToTheCall() {
        launch()
        js("applyPost(")
        perform("share")
        assertTrue("Llamado de muestra" in shadowOf(activity.application).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!)
        // Robolectric's TextToSpeech never calls onInit, so the test reports success itself before
        // audio can speak.
        activity.onInit(TextToSpeech.SUCCESS)
        perform("audio")
        js("s.audio=true")
        assertTrue(tts.lastSpokenText.startsWith("Llamado de muestra. Texto de muestra"))
        perform("audio")
        js("s.audio=false")
        assertTrue(tts.isStopped)
    }

    @Test fun prayToCompletionThenASavedSessionResumes() {
        // --minute-seconds 4 is passed to this server so that a full prayer can end inside js's
        // 20-second wait.
        val server = StubServer("--minute-seconds", "4")
        launch(server)
        js("applyPost(")
        perform("prayer-toggle")
        // The first toggle comes with no session, so authenticated() must be sent before the
        // prayer runs.
        js("setPrayer('running',", js("authenticated()"))
        perform("prayer-toggle")
        js("La oración está en curso")
        // Done is only expected after the countdown reaches 0.
        js("setPrayer('done',0)", js("setSeconds(0)"))
        perform("prayer-toggle")
        js("setPrayer('running',", js("setPrayer('done',0)"))
        // The activity is destroyed while the prayer runs. The new one, on the same server, must
        // report the prayer as running and then its end.
        controller.pause().stop().destroy()
        launch(server)
        js("setPrayer('done',0)", js("setPrayer('running',"))
    }

    @Test fun bibleRequestsAnsweredByTheHost() {
        launch()
        // Each request id holds the current script count, so it is unique within the test and arg
        // finds only that answer. The data field is returned when present, otherwise the whole
        // answer.
        fun ask(kind: String, fields: String = ""): JSONObject {
            val id = "$kind-${scripts.size}"
            perform("bible", """{"kind":"$kind","id":"$id"$fields}""")
            return arg("\"id\":\"$id\"").let { it.optJSONObject("data") ?: it }
        }
        fun count(data: JSONObject, key: String) = data.getJSONArray(key).length()
        // The expected counts are those of the sample data the host answers from: 7 books and 18
        // verses in JHN 3, with GEN 50 missing.
        assertEquals(7, count(ask("books"), "books"))
        assertTrue("Texto de muestra" in ask("daily").getString("text"))
        assertEquals(18, count(ask("chapter", ""","book":"JHN","chapter":3"""), "verses"))
        assertEquals("Capítulo no disponible.", ask("chapter", ""","book":"GEN","chapter":50""").getString("error"))
        assertTrue("corazón" in ask("search", ""","q":"corazón"""").getJSONArray("results").getJSONObject(0).getString("text"))
        val verse = ""","book":"JHN","chapter":3,"verse":16"""
        assertEquals(16, ask("addFavorite", verse).getJSONArray("favorites").getJSONObject(0).getInt("verse"))
        assertEquals(1, count(ask("favorites"), "favorites"))
        assertEquals(0, count(ask("removeFavorite", verse), "favorites"))
        activity.onInit(TextToSpeech.SUCCESS)
        // A Spanish voice for Colombia is registered before reading. Verse 0 reads the whole
        // chapter, one utterance per verse, hence 18.
        ShadowTextToSpeech.addVoice(Voice("es-co", Locale("es", "CO"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        assertTrue(ask("audio", ""","book":"JHN","chapter":3,"verse":0""").getString("message").startsWith("Leyendo."))
        waitFor("chapter read") { tts.spokenTextList.size == 18 }
    }

    @Test fun scheduleOneDayThenCalendarAndCancelWithConfirm() {
        launch()
        val day = LocalDate.now().plusDays(2)
        perform("schedule", """{"mode":"Un día","date":"$day","time":"09:30"}""")
        // One day, two days ahead at 09:30, confirms one reminder, and then the calendar is
        // reloaded.
        js("Live?.reload()", js("closeSchedule(\"Confirmados 1 recordatorio "))
        val id = PrayerReminders.list(activity).single().id
        // The month is the first seven characters of the ISO date, that is, year and month.
        perform("calendar", """{"month":"${day.toString().take(7)}"}""")
        assertEquals(id, arg("Live?.receive(").getJSONArray("upcoming").getJSONObject(0).getString("id"))
        var confirmed = false
        // onJsConfirm must return true and show a dialog; pressing OK on it completes the JsResult
        // as confirmed.
        assertTrue(page.webChromeClient.onJsConfirm(view, "", "¿Cancelar este recordatorio?", JsResult { confirmed = it.result }))
        clickOk(ShadowDialog.getLatestDialog())
        assertTrue(confirmed)
        val from = scripts.size
        perform("cancel-schedule", """{"id":"$id"}""")
        js("Live?.reload()", js("toast(\"Recordatorio cancelado.\")", from))
        assertTrue(PrayerReminders.list(activity).isEmpty())
    }

    @Test fun scheduleASeriesWithThePickers() {
        launch()
        val start = LocalDate.now().plusDays(3)
        val end = start.plusDays(9)
        // Each picker opens a dialog. Its OK must send receivePicker with the field name and the
        // value taken from the request JSON.
        for ((action, reply) in listOf("date" to "\"date\",\"$start\"", "end" to "\"endDate\",\"$end\"", "time" to "'time',\"07:15\"")) {
            perform("pick-schedule-$action", """{"date":"$start","endDate":"$end","time":"07:15"}""")
            clickOk(ShadowDialog.getLatestDialog())
            js("receivePicker($reply)")
        }
        perform("schedule", """{"mode":"Lun. a vie.","date":"$start","endDate":"$end","time":"07:15"}""")
        // Counts Monday to Friday (ISO day values 1 to 5) over the ten days from start to end
        // inclusive. Starting on a Monday, that gives 8.
        val weekdays = (0..9L).count { start.plusDays(it).dayOfWeek.value <= 5 }
        js("closeSchedule(\"Confirmados $weekdays recordatorios")
        // Stored times are instants, so they are checked in the device's zone to be 07:15.
        val saved = PrayerReminders.list(activity).map { Instant.parse(it.scheduledFor).atZone(ZoneId.systemDefault()) }
        assertTrue(saved.size == weekdays && saved.all { it.dayOfWeek.value <= 5 && it.hour == 7 && it.minute == 15 })
    }

    /** RedesignActivity's own scheduleDates, not the calendar's generateDates. */
    @Test fun scheduleModeDateRules() {
        launch()
        // The first day of next month, so every date in these cases lies in the future except in
        // the last one.
        val first = LocalDate.now().plusMonths(1).withDayOfMonth(1)
        // Sends a schedule whose endDate is endDays after first, then waits for text among the
        // scripts sent after it.
        fun expect(text: String, mode: String, endDays: Long = 0, more: String = "", date: LocalDate = first) {
            val from = scripts.size
            perform("schedule", """{"mode":"$mode","date":"$date","endDate":"${first.plusDays(endDays)}","time":"08:00"$more}""")
            js(text, from)
        }
        expect("Confirmados 7 ", "Toda la semana")
        expect("Confirmados ${first.lengthOfMonth()} ", "Todo el mes")
        // Worked counts: the weekday of first within 14 days gives first and first+7. An interval
        // of 3 over ten days gives days 0, 3, 6 and 9. A span of 61 days (endDays 60) holds more
        // than 31 weekdays.
        expect("Confirmados 2 ", "Días específicos", 13, ",\"weekdays\":[${first.dayOfWeek.value}]")
        expect("Confirmados 4 ", "Personalizada", 9, ",\"intervalDays\":3")
        expect("Continua requiere", "Continua")
        expect("no puede ser anterior", "Lun. a vie.", -1)
        expect("máximo temporal es de 60 días", "Lun. a vie.", 61)
        expect("Máximo 31 avisos", "Lun. a vie.", 60)
        expect("Marca al menos un día", "Días específicos", 6)
        expect("entre 2 y 30", "Personalizada", 6, ",\"intervalDays\":1")
        // A date two months back fails the rule that the time must be at least 30 seconds ahead.
        expect("30 segundos en el futuro", "Un día", date = first.minusMonths(2))
    }

    @Test fun preferencesSavedAndSentBackAtStart() {
        launch()
        perform("preferences", """{"theme":"Oscuro","voice":"Voz 3","font":1.5,"contrast":true,"reduced":true}""")
        launch()
        val prefs = arg("setPreferences(")
        assertEquals("Oscuro Voz 3 true true", listOf("theme", "voice", "contrast", "reduced").joinToString(" ") { prefs.get(it).toString() })
        // A font of 1.5 was sent, but 1.3 comes back.
        assertEquals(1.3, prefs.getDouble("font"), 1e-6)
    }

    @Test fun backGoesToThePageAndAPrayerIntentOpensOrar() {
        launch()
        activity.onBackPressedDispatcher.onBackPressed()
        // Back only sends this script, which closes a modal or else returns to Inicio, and the
        // activity keeps running.
        assertEquals("if(s.modal){s.modal='';draw(false)}else if(s.tab!=='Inicio'){s.tab='Inicio';draw(true)}", scripts.last())
        assertTrue(!activity.isFinishing)
        // A new intent to the running activity also clears an open modal; a fresh start with the
        // same intent only switches tab.
        controller.newIntent(Intent().putExtra("prayer_slug", "llamado-de-muestra"))
        js("s.tab='Orar';s.modal='';draw(true)")
        launch(intent = Intent().putExtra("prayer_slug", "llamado-de-muestra"))
        js("s.tab='Orar';draw(true)")
    }
}
