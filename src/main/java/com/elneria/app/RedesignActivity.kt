/*
 * Hosts the whole interface as a local HTML document in a WebView and serves as the native end of
 * its JavaScript bridge. Startup loads the page and injects the bridge scripts one after another,
 * and only marks the page ready after a readiness probe passes. After that, native code pushes
 * state into the page through js() calls, and the page sends actions back through
 * NativePort.perform, which dispatches them on the main thread. Shared state is read and written
 * on the main thread: coroutines run in lifecycleScope, and bridge and text-to-speech callbacks
 * hop over with runOnUiThread. A generation counter voids callbacks from superseded page loads.
 * Two atomic flags keep prayer starts, reminder saves and sign-in from overlapping, and live-call
 * updates are parked while a prayer session runs.
 */
package com.elneria.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.elneria.app.data.Account
import com.elneria.app.data.ApiException
import com.elneria.app.data.GoogleAuth
import com.elneria.app.data.MinutoApi
import com.elneria.app.data.PrayerPost
import com.elneria.app.data.PrayerSession
import com.elneria.app.data.SecretStore
import com.elneria.app.notifications.PrayerReminders
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity that owns the WebView, the startup cover, the text-to-speech engine and the polling
 * loops, and also acts as the engine's init listener so onInit can record whether speech is
 * usable.
 */
class RedesignActivity : ComponentActivity(), TextToSpeech.OnInitListener {
    private lateinit var store: SecretStore
    internal lateinit var api: MinutoApi
    private lateinit var web: WebView
    private lateinit var startupCover: LinearLayout
    private lateinit var startupStatus: TextView
    private lateinit var startupRetry: Button
    /**
     * Incremented by every loadInitialDocument call; each async startup callback compares its
     * captured value against this one and gives up on a mismatch, so a retry silences the
     * callbacks of the attempt it replaced.
     */
    internal var startupGeneration = 0
    private var startupWatchdog: Job? = null
    /**
     * Gate for js(): stays false until the page's auth gate answers the readiness probe, and every
     * script sent before then is dropped rather than queued.
     */
    internal var pageReady = false
    /**
     * Last prayer post from the API; loadCurrentPrayer and acceptLiveCall only replace it while no
     * session is running, so an active prayer keeps the post it started with.
     */
    private var post: PrayerPost? = null
    /**
     * Snapshot the page is currently showing; sharing and reading aloud take their text from it.
     */
    private var currentLiveCall: LiveCall? = null
    /**
     * Non-null while a prayer runs; while set, live-call snapshots are parked in pendingLiveCall
     * instead of being pushed to the page.
     */
    internal var session: PrayerSession? = null
    internal var account: Account? = null
    private var tts: TextToSpeech? = null
    /**
     * True while the current call is being read aloud with the "minuto_voice_reading" utterance
     * id; this is separate from Bible reading.
     */
    private var speaking = false
    private var biblePlaying = false
    private var biblePaused = false
    /**
     * Index of the next verse to speak; advanceBibleVoice increments it before speaking, so while
     * a verse is playing the index already points at the following one.
     */
    private var bibleVerseIndex = 0
    private var bibleVersesToSpeak = emptyList<String>()
    /**
     * Key in the form book:chapter:verse that identifies which reading the play, pause and resume
     * toggles refer to.
     */
    private var bibleAudioReference = ""
    private var ttsReady = false
    private var prayerJob: Job? = null
    private var liveCallSyncJob: Job? = null
    /**
     * Signature of the last snapshot sent to the page; an identical snapshot is not sent again.
     */
    private var lastLiveCallKey: String? = null
    /**
     * Latest snapshot received during a session; each new one overwrites the previous, so only the
     * newest is replayed.
     */
    private var pendingLiveCall: LiveCall? = null
    /**
     * Plain-text body of the current call, preferred over the excerpt when reading aloud.
     */
    private var fullBody = ""
    /**
     * Set while a prayer start or a reminder save is in flight; both operations share it, so
     * neither can begin while the other runs.
     */
    private val activeRequest = AtomicBoolean(false)
    /**
     * Set for the duration of authenticate(); loadAccount skips its check while this is set so it
     * cannot overwrite a sign-in in progress.
     */
    internal val authBusy = AtomicBoolean(false)
    /** Imagen predeterminada si el llamado no tiene portada. */
    private val defaultCoverUrl = "https://admin.oracion-ejemplo.example/mission-images/predeterminada-01.webp"

     /**
      * Immutable snapshot of the current prayer call, built from the live endpoint or synthesized
      * from the API post.
      */
     private data class LiveCall(
         val id: String,
         val slug: String,
         val title: String,
         val excerpt: String,
         val body: String,
         val imageUrl: String,
         val publishedAt: String,
         val isActive: Boolean
     ) {
         /**
          * The fields are joined with the ASCII unit separator so that adjacent values cannot blur
          * into one another; any field change, including publishedAt, counts as a new snapshot.
          */
         val signature: String
             get() = listOf(id, slug, title, excerpt, body, imageUrl, publishedAt, isActive.toString())
                 .joinToString("\u001F")

          /**
           * Payload handed to the page; publishedAt stays out of it even though it takes part in
           * the signature, and isActive is sent under the key "active".
           */
          fun asJson(): JSONObject = JSONObject()
              .put("active", isActive)
              .put("id", id)
              .put("slug", slug)
              .put("title", title)
              .put("excerpt", excerpt)
              .put("body", body)
              .put("imageUrl", imageUrl)
     }

    /**
     * The store must exist before the API that reads it. The WebView and cover are built last, and
     * that step triggers the first page load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SecretStore(this)
        api = MinutoApi(store)
        PrayerReminders.ensureChannel(this)
        PrayerReminders.restore(this)
        // The engine initializes asynchronously; onInit sets ttsReady, and every speech path
        // checks that flag first.
        tts = TextToSpeech(this, this)
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            // Only Bible utterances, whose ids are "minuto_bible_<index>", chain to the next
            // verse. The callback is not guaranteed to run on the main thread, so the step is
            // posted there.
            override fun onDone(utteranceId: String?) {
                if (utteranceId?.startsWith("minuto_bible_") == true) {
                    runOnUiThread { advanceBibleVoice() }
                }
            }

            @Deprecated("Android TTS callback")
            override fun onError(utteranceId: String?) {
                // A failed verse leaves the reading paused; bibleVerseIndex already points past
                // that verse, so a later resume continues with the next one.
                if (utteranceId?.startsWith("minuto_bible_") == true) {
                    runOnUiThread {
                        biblePlaying = false
                        biblePaused = true
                    }
                }
            }
        })
        // Lets the content draw under the system bars so the page fills the whole screen.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // Hides both bars; a swipe shows them briefly and they hide again on their own.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // Builds the WebView and the startup cover, installs the content view and starts the first
        // page load.
        configureWebView()
        // Back is always consumed here and never finishes the activity. It closes an open modal,
        // otherwise returns to the Inicio tab, and does nothing before pageReady because js()
        // drops it.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = js(
                "if(s.modal){s.modal='';draw(false)}else if(s.tab!=='Inicio'){s.tab='Inicio';draw(true)}"
            )
        })
    }

    /**
     * Creates the locked-down WebView, wires the confirm dialog and the startup injection
     * sequence, then stacks the startup cover on top and starts loading.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        web = WebView(this).apply {
            visibility = View.VISIBLE
            // JavaScript is needed for the bridge, while storage, file and content access, pop-up
            // windows and mixed content are all turned off.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.safeBrowsingEnabled = true
            isVerticalScrollBarEnabled = false
            setBackgroundColor(Color.rgb(10, 28, 47))
            // Exposes NativePort to the page as window.MinutoNative; every page-to-native action
            // arrives through its perform method.
            addJavascriptInterface(NativePort(), "MinutoNative")
            webChromeClient = object : WebChromeClient() {
                override fun onJsConfirm(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    // Only this exact confirm text gets a native dialog; any other message falls
                    // back to the default handling.
                    if (message == "¿Cancelar este recordatorio?" && result != null) {
                        val dialog = AlertDialog.Builder(this@RedesignActivity)
                            .setTitle("Cancelar recordatorio")
                            .setMessage("¿Cancelar solo este recordatorio? Las demás fechas seguirán programadas.")
                            .setNegativeButton("Conservar") { _, _ -> result.cancel() }
                            .setPositiveButton("Sí, cancelar") { _, _ -> result.confirm() }
                            .create()
                        // Back or an outside tap dismisses the dialog without a button, so this
                        // listener still resolves the JsResult and the page is never left waiting.
                        dialog.setOnCancelListener { result.cancel() }
                        dialog.show()
                        return true
                    }
                    return super.onJsConfirm(view, url, message, result)
                }
            }
            webViewClient = object : WebViewClient() {
            // Returning true for every request blocks all navigation, so the loaded document is
            // the only page this WebView ever shows.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean = true

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only failures of the main document are logged; errors on subresources are
                // ignored.
                if (request?.isForMainFrame == true) {
                    Log.e("MinutoStartup", "Error navegacion principal del WebView: codigo=${error?.errorCode}")
                }
            }

                // Runs the startup chain: inject the bridge, then the auth gate, probe both, and
                // only then publish the page and load its data.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Log.i("MinutoStartup", "Documento principal cargado, preparando acceso")
                    // Captured so every nested callback can tell whether a retry has replaced this
                    // attempt.
                    val generation = startupGeneration
                    try {
                        // All five scripts are read before anything is injected, so a missing
                        // asset fails straight into the catch without leaving the page half set
                        // up.
                        val bridge = assets.open("minuto_bridge.js").bufferedReader().use { it.readText() }
                        val authGate = assets.open("minuto_auth_gate.js").bufferedReader(Charsets.UTF_8).use { it.readText() }
                        val bibleParent = assets.open("minuto_bible_parent.js").bufferedReader(Charsets.UTF_8).use { it.readText() }
                        val bibleFrame = assets.open("minuto_bible_frame.js").bufferedReader(Charsets.UTF_8).use { it.readText() }
                        val scheduleLive = assets.open("minuto_schedule_live.js").bufferedReader(Charsets.UTF_8).use { it.readText() }
                        // Nesting makes each script run only after the previous one has finished
                        // evaluating, so the auth gate finds the bridge already installed.
                        web.evaluateJavascript(bridge) { _ ->
                            if (generation != startupGeneration || isFinishing || isDestroyed) return@evaluateJavascript
                            web.evaluateJavascript(authGate) { _ ->
                                if (generation != startupGeneration || isFinishing || isDestroyed) return@evaluateJavascript
                                // evaluateJavascript returns the result as JSON text, so a
                                // successful probe comes back as the string true.
                                web.evaluateJavascript(
                                    "Boolean(window.MinutoReplica && window.MinutoAuthGate && document.getElementById('minuto-auth-gate'))"
                                ) { ready ->
                                    if (generation != startupGeneration || isFinishing || isDestroyed) return@evaluateJavascript
                                    if (ready?.trim() != "true") {
                                        Log.e("MinutoStartup", "El gate de Google no se inicializo correctamente")
                                        showStartupFailure("No se pudo iniciar la pantalla de acceso. Pulsa Reintentar.")
                                        return@evaluateJavascript
                                    }
                                    // Must be set before the calls below, because js() drops
                                    // everything while pageReady is false.
                                    pageReady = true
                                    Log.i("MinutoStartup", "Gate Google listo; publicando pantalla")
                                    // The frame script is passed as a quoted JavaScript string
                                    // literal so the parent script can install it itself.
                                    web.evaluateJavascript(bibleParent) { _ ->
                                        if (generation == startupGeneration && !isFinishing && !isDestroyed)
                                            web.evaluateJavascript(
                                                "window.MinutoBibleHost?.install(" + JSONObject.quote(bibleFrame) + ")",
                                                null
                                            )
                                    }
                                    // Fire-and-forget: the page is published without waiting for
                                    // the schedule script to finish.
                                    web.evaluateJavascript(scheduleLive, null)
                                    web.visibility = View.VISIBLE
                                    startupCover.visibility = View.GONE
                                    // Stops the watchdog so it cannot report a failure for a page
                                    // that has already loaded.
                                    startupWatchdog?.cancel()
                                    sendPreferences()
                                    loadCurrentPrayer()
                                    loadAccount()
                                    // onResume may have run before the page was ready and returned
                                    // early, so polling is started here only if the activity is
                                    // already resumed.
                                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) startLiveCallSync()
                                    // An activity launched with a prayer_slug extra opens directly
                                    // on the Orar tab.
                                    if (intent?.hasExtra("prayer_slug") == true)
                                        js("s.tab='Orar';draw(true)")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MinutoStartup", "Error al instalar scripts del inicio", e)
                        showStartupFailure("No se pudieron preparar las pantallas. Pulsa Reintentar.")
                    }
                }
            }
        }
        // The WebView fills the host and the cover sits above it; -1 is MATCH_PARENT.
        val host = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(7, 24, 44))
            addView(web, FrameLayout.LayoutParams(-1, -1))
        }
        startupCover = LinearLayout(this).apply {
            // A clickable, focusable cover swallows touches so the page underneath cannot be used
            // during startup.
            isClickable = true
            isFocusable = true
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(32, 30, 32, 30)
            setBackgroundColor(Color.rgb(7, 24, 44))
            addView(TextView(this@RedesignActivity).apply {
                text = "ORACIÓN EJEMPLO"
                textSize = 19f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
            })
            startupStatus = TextView(this@RedesignActivity).apply {
                text = "Preparando tu espacio de oración…"
                textSize = 14f
                gravity = Gravity.CENTER
                setTextColor(Color.rgb(190, 213, 234))
                setPadding(0, 24, 0, 20)
            }
            addView(startupStatus)
            startupRetry = Button(this@RedesignActivity).apply {
                text = "Reintentar"
                visibility = View.GONE
                // Retry starts a fresh load attempt with a new generation.
                setOnClickListener { loadInitialDocument() }
            }
            addView(startupRetry)
        }
        host.addView(startupCover, FrameLayout.LayoutParams(-1, -1))
        setContentView(host)
        loadInitialDocument()
    }

    /**
     * Shows the cover with an error message and the Retry button, and cancels the watchdog so it
     * cannot overwrite this message.
     */
    internal fun showStartupFailure(message: String) {
        if (isFinishing || isDestroyed) return
        startupWatchdog?.cancel()
        startupCover.visibility = View.VISIBLE
        startupStatus.text = message
        startupRetry.visibility = View.VISIBLE
        web.visibility = View.VISIBLE
        Log.w("MinutoStartup", "Inicio incompleto; reintento disponible: $message")
    }

    private fun loadInitialDocument() {
        if (isFinishing || isDestroyed) return
        // Bumping the counter invalidates every callback still pending from earlier attempts, and
        // pageReady goes back to false until the new page passes its probe.
        val generation = ++startupGeneration
        pageReady = false
        web.visibility = View.VISIBLE
        startupCover.visibility = View.VISIBLE
        startupStatus.text = "Preparando tu espacio de oración…"
        startupRetry.visibility = View.GONE
        startupWatchdog?.cancel()
        // The watchdog receives this attempt's generation so it can tell whether the attempt it is
        // guarding is still current.
        startupWatchdog = lifecycleScope.launch { awaitStartupTimeout(generation) }
        try {
            // Strips a literal mock status-bar row from the reference HTML before loading it; if
            // the markup is not found exactly, the HTML loads unchanged.
            assets.open("minuto_design_reference.html").bufferedReader().use { reader ->
                val html = reader.readText().replace(
                    "<div class=\"status\"><span>9:41</span><span>●●● ▰ 100%</span></div>",
                    ""
                )
                // Gives the inline document an https origin on the WebView asset host, and
                // relative references in the page resolve against that base URL.
                web.loadDataWithBaseURL(
                    "https://appassets.androidplatform.net/minuto/",
                    html,
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        } catch (e: Exception) {
            Log.e("MinutoStartup", "Fallo carga de HTML local", e)
            showStartupFailure("No se pudo cargar la aplicación. Pulsa Reintentar.")
        }
    }

    /**
     * Before the page is ready there is nothing to refresh; the startup chain starts polling
     * itself.
     */
    override fun onResume() {
        super.onResume()
        if (!pageReady) return
        loadCurrentPrayer()
        js("window.MinutoBibleHost?.refreshDaily()")
        startLiveCallSync()
    }

    /**
     * Bible reading is stopped and the index moved back one, because the index already points past
     * the verse being spoken. For example, stopping during index 2 leaves it at 3, which becomes
     * 2, so resuming repeats the interrupted verse.
     */
    override fun onPause() {
        if (biblePlaying) {
            tts?.stop()
            bibleVerseIndex = (bibleVerseIndex - 1).coerceAtLeast(0)
            biblePlaying = false
            biblePaused = true
        }
        // Polling only runs while the activity is resumed; onResume starts it again.
        liveCallSyncJob?.cancel()
        liveCallSyncJob = null
        super.onPause()
    }

    /**
     * setIntent matters because the startup chain checks the stored intent; if the page is not
     * ready yet, the js call is dropped and that later check opens the tab.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.hasExtra("prayer_slug")) {
            js("s.tab='Orar';s.modal='';draw(true)")
            loadCurrentPrayer()
        }
    }

    override fun onInit(status: Int) {
        ttsReady = status == TextToSpeech.SUCCESS
        // The language is set only after a successful init, and it asks for Colombian Spanish.
        if (ttsReady) tts?.language = Locale("es", "CO")
    }

    /**
     * Silently drops the expression before the page is ready; otherwise it posts the expression to
     * the main thread and skips it if the activity is finishing.
     */
    internal fun js(expression: String) {
        if (!pageReady) return
        runOnUiThread { if (!isFinishing) web.evaluateJavascript(expression, null) }
    }

    /**
     * The JSONObject's text form is inserted as an object literal argument to a MinutoReplica
     * method.
     */
    private fun event(name: String, payload: JSONObject) = js("window.MinutoReplica?.$name($payload)")

    /**
     * quote() escapes the message into a JavaScript string literal, so quotes or newlines in it
     * cannot break the expression.
     */
    internal fun inform(msg: String) = js("window.MinutoReplica?.toast(${JSONObject.quote(msg)})")

    /**
     * Messages are cut to 170 characters, and an exception without a message gets the generic
     * text.
     */
    internal fun errorMessage(e: Exception) = e.message?.take(170) ?: "No se pudo completar la operación."

     /**
      * Fetches the API post and the live call one after the other. A live call that was read
      * successfully always wins. If the read fails and nothing has been shown yet, a snapshot is
      * built from the post with the default cover, and it is active only if a post exists.
      */
     private fun loadCurrentPrayer() = lifecycleScope.launch {
         runCatching {
             val loaded = api.currentPrayer()
             val liveCall = readCurrentLiveCall()
             if (session == null) post = loaded
             when {
                 liveCall != null -> acceptLiveCall(liveCall, initial = true)
                 currentLiveCall == null -> acceptLiveCall(
                     LiveCall(
                         id = loaded?.slug ?: "",
                         slug = loaded?.slug ?: "",
                         title = loaded?.title ?: "",
                         excerpt = loaded?.excerpt ?: "",
                         body = "",
                         imageUrl = defaultCoverUrl,
                         publishedAt = "",
                         isActive = loaded != null,
                     ),
                     initial = true,
                 )
             }
             // A saved session is resumed only when no session is running, and only after post has
             // been refreshed above, since the restore compares against post's slug.
             if (session == null) restoreIfActive()
         }.onFailure {
             // The error reaches the user only if the page has nothing to show; with an existing
             // snapshot the failure is silent.
             if (currentLiveCall == null) inform("No pudimos cargar el llamado vigente: ${errorMessage(it as Exception)}")
         }
     }

     /**
      * Reads the public live endpoint on the IO dispatcher. Any exception or non-200 status yields
      * null, which callers treat as "no update". A response without a post yields an empty,
      * inactive snapshot, so the page learns that no call is active.
      */
     private suspend fun readCurrentLiveCall(): LiveCall? = withContext(Dispatchers.IO) {
         runCatching {
             // The millisecond timestamp in the query, together with the no-cache headers and
             // useCaches off, makes every poll reach the server instead of a cache.
             val endpoint = BuildConfig.SITE_API_BASE.trimEnd('/') +
                 "/v1/prayer-call/current?live_sync=${System.currentTimeMillis()}"
             val connection = URL(endpoint).openConnection() as HttpURLConnection
             try {
                 connection.connectTimeout = 3_500
                 connection.readTimeout = 5_000
                 connection.useCaches = false
                 connection.setRequestProperty("Cache-Control", "no-cache, no-store")
                 connection.setRequestProperty("Pragma", "no-cache")
                 if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
                 val response = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                 val post = JSONObject(response).optJSONObject("post")
                     ?: return@runCatching LiveCall("", "", "", "", "", defaultCoverUrl, "", false)
                 // The HTML body becomes plain text so it can be read aloud and shown as text.
                 val body = Html.fromHtml(
                     post.optString("body_html", ""),
                     Html.FROM_HTML_MODE_COMPACT,
                 ).toString().trim()
                 LiveCall(
                     id = post.optString("id"),
                     slug = post.optString("slug"),
                     title = post.optString("title"),
                     excerpt = post.optString("excerpt"),
                     body = body,
                     imageUrl = resolveCoverUrl(
                         post.optString("image_url").ifBlank { post.optString("cover_image_url") },
                     ),
                     publishedAt = post.optString("published_at"),
                     isActive = post.optString("status") == "published" &&
                         post.optBoolean("prayer_enabled", true),
                 )
             } finally {
                 connection.disconnect()
             }
         }.getOrNull()
     }

     /**
      * During a session the snapshot is parked and nothing else changes. Otherwise the current
      * call and body are always updated, but the page only hears about a snapshot whose signature
      * differs from the last one sent: initial loads use applyPost and polling updates use
      * applyLivePost.
      */
     private fun acceptLiveCall(snapshot: LiveCall, initial: Boolean = false) {
        if (session != null) {
            pendingLiveCall = snapshot
            return
        }
        val changed = snapshot.signature != lastLiveCallKey
        currentLiveCall = snapshot
        fullBody = snapshot.body
        if (!changed) return
        lastLiveCallKey = snapshot.signature
        event(if (initial) "applyPost" else "applyLivePost", snapshot.asJson())
        // After a live change the API post is fetched again so that starting a prayer uses the
        // matching post. The result is kept only if the same call is still current and no session
        // began meanwhile.
        if (!initial) lifecycleScope.launch {
            runCatching { api.currentPrayer() }.onSuccess { freshPost ->
                if (currentLiveCall?.id == snapshot.id && session == null) post = freshPost
            }
        }
    }

    /**
     * Replays the parked snapshot once no session is running. The slot is cleared before the
     * replay, and the replay goes through the non-initial path, so the page receives applyLivePost
     * if the snapshot changed.
     */
    internal fun flushPendingLiveCall() {
        if (session != null) return
        val pending = pendingLiveCall ?: return
        pendingLiveCall = null
        acceptLiveCall(pending)
    }

     /**
      * Paths under /mission-images/ go to the admin host and other root-relative paths go to the
      * site host. Absolute https URLs pass through trimmed, and anything else, including blank,
      * http or relative values, gets the default cover.
      */
     private fun resolveCoverUrl(raw: String): String = when {
         raw.trim().startsWith("/mission-images/") ->
             "https://admin.oracion-ejemplo.example${raw.trim()}"
         raw.trim().startsWith("/") -> "https://oracion-ejemplo.example${raw.trim()}"
         raw.trim().startsWith("https://", ignoreCase = true) -> raw.trim()
         else -> defaultCoverUrl
     }

     /**
      * Keeps a single polling loop: it waits 3 s, then reads the live call every 3 s. Every tenth
      * poll, about every 30 s, it also refreshes the daily Bible content. Failed reads are
      * skipped, and the loop ends only when onPause or onDestroy cancels it.
      */
     private fun startLiveCallSync() {
         if (!pageReady || liveCallSyncJob?.isActive == true) return
         liveCallSyncJob = lifecycleScope.launch {
             if (!isActive) return@launch
             delay(3_000)
             var polls = 0L
             while (true) {
                 polls += 1
                 if (polls % 10L == 0L) js("window.MinutoBibleHost?.refreshDaily()")
                 readCurrentLiveCall()?.let { acceptLiveCall(it) }
                 if (!isActive) return@launch
                 delay(3_000)
             }
         }
     }

    /**
     * Maps the account check to gate states: a null account means signed out, an account means
     * authenticated, and any exception means unavailable. It is skipped while a sign-in is
     * running.
     */
    private fun loadAccount() = lifecycleScope.launch {
        if (authBusy.get()) return@launch
        js("window.MinutoAuthGate?.checking()")
        runCatching { api.me() }.onSuccess {
            account = it
            showAccount()
            if (it == null) js("window.MinutoAuthGate?.signedOut()")
            else js("window.MinutoAuthGate?.authenticated()")
        }.onFailure {
            account = null
            showAccount()
            js("window.MinutoAuthGate?.unavailable()")
        }
    }

    internal fun showAccount() {
        // Sends JavaScript null when nobody is signed in, otherwise only name and email.
        val value = account?.let { JSONObject().put("name", it.name).put("email", it.email) } ?: JSONObject.NULL
        js("window.MinutoReplica?.setAccount($value)")
    }

    /**
     * Reads the stored visual preferences, falling back to defaults for anything never saved, and
     * pushes them to the page in one event.
     */
    private fun sendPreferences() {
        val p = getSharedPreferences("minuto_visual_preferences", Context.MODE_PRIVATE)
        event("setPreferences", JSONObject().apply {
            put("theme", p.getString("theme", "Claro"))
            put("voice", p.getString("voice", "Voz 1"))
            put("font", p.getFloat("font", 1f).toDouble())
            put("contrast", p.getBoolean("contrast", false))
            put("reduced", p.getBoolean("reduced", false))
        })
    }

    /**
     * Missing keys are written back as defaults rather than kept. Font scale is clamped to
     * 1.0–1.3, so 1.5 is stored as 1.3 and 0.8 as 1.0.
     */
    private fun persistPreferences(data: JSONObject) {
        getSharedPreferences("minuto_visual_preferences", Context.MODE_PRIVATE).edit()
            .putString("theme", data.optString("theme", "Claro"))
            .putString("voice", data.optString("voice", "Voz 1"))
            .putFloat("font", data.optDouble("font", 1.0).toFloat().coerceIn(1f, 1.3f))
            .putBoolean("contrast", data.optBoolean("contrast", false))
            .putBoolean("reduced", data.optBoolean("reduced", false))
            .apply()
    }

    /**
     * Resumes a stored session only if it belongs to the current post and the server reports 1 to
     * 60 seconds left. For example, 42 seconds puts the native countdown end at now plus 42 000
     * ms; 0 or a missing session leaves nothing running.
     */
    private fun restoreIfActive() {
        val saved = api.savedActivePrayer() ?: return
        if (saved.slug != post?.slug) return
        lifecycleScope.launch {
            runCatching { api.status(saved) }.onSuccess { body ->
                val remaining = body.optJSONObject("session")?.optInt("secondsRemaining") ?: 0
                if (remaining !in 1..60) return@launch
                session = saved
                js("window.MinutoReplica?.setPrayer('running',$remaining)")
                beginNativeCountdown(saved, System.currentTimeMillis() + remaining * 1_000L)
            }
        }
    }

    /**
     * Guarded by activeRequest, so taps during an in-flight start or save are ignored. The flag is
     * released in finally, which also covers the early returns.
     */
    private fun startPrayer() {
        if (activeRequest.getAndSet(true)) return
        lifecycleScope.launch {
            try {
                if (post == null) return@launch inform("Todavía no hay un llamado vigente.")
                // If sign-in fails or is already in progress, account stays null and the start
                // stops quietly.
                if (account == null) authenticate()
                if (account == null) return@launch
                // The current post is fetched again right before starting, so a call that has
                // ended since the screen loaded is refused.
                val current = api.currentPrayer()
                if (current == null) return@launch inform("El llamado ya no está vigente.")
                post = current
                val started = api.start(current, 1)
                session = started
                val end = Instant.parse(started.endsAt).toEpochMilli()
                // Rounds the remaining time up to whole seconds and clamps it to 0–60. For
                // example, 58 200 ms left gives (58 200 + 999) / 1000 = 59.
                val seconds = ((end - System.currentTimeMillis() + 999) / 1_000).toInt().coerceIn(0, 60)
                js("s.tab='Orar';window.MinutoReplica?.setPrayer('running',$seconds)")
                beginNativeCountdown(started, end)
            } catch (e: Exception) {
                inform("No se pudo iniciar: ${errorMessage(e)}")
            } finally {
                activeRequest.set(false)
            }
        }
    }

    /**
     * Cancels any running countdown first, so only one native countdown drives the page at a time.
     */
    internal fun beginNativeCountdown(active: PrayerSession, endMs: Long) {
        prayerJob?.cancel()
        prayerJob = lifecycleScope.launch {
            runNativeCountdown(endMs, active)
        }
    }

    internal suspend fun authenticate() {
        // A call made while another sign-in runs returns at once without touching account; callers
        // then re-check account and usually stop.
        if (!authBusy.compareAndSet(false, true)) return
        js("window.MinutoAuthGate?.loading()")
        try {
            account = api.loginGoogle(GoogleAuth.requestIdToken(this))
            showAccount()
            js("window.MinutoAuthGate?.authenticated()")
        } catch (e: Exception) {
            account = null
            showAccount()
            // A 401 from the server is reported as a refusal by Google; other server errors and
            // non-API failures get their own messages.
            val reason = when (e) {
                is ApiException -> if (e.status == 401) "Google no autorizo el acceso a esta cuenta." else "No se pudo validar la cuenta en el servidor."
                else -> "No se completo el acceso con Google. Comprueba tu conexion y vuelve a intentarlo."
            }
            js("window.MinutoAuthGate?.failed(${JSONObject.quote(reason)})")
        } finally {
            authBusy.set(false)
        }
    }

    /**
     * Signed-out users go straight to sign-in; signed-in users get a dialog whose positive button
     * signs out.
     */
    private fun accountAction() = lifecycleScope.launch {
        if (account == null) authenticate() else AlertDialog.Builder(this@RedesignActivity)
            .setTitle("Mi cuenta")
            .setMessage(account?.email ?: "Sesion activa")
            .setNegativeButton("Volver", null)
            .setPositiveButton("Cerrar sesion") { _, _ -> lifecycleScope.launch { runAccountAction() } }
            .show()
    }

    private fun loadPrayerCalendar(month: String) {
        // Only year-month values with a two-digit month from 01 to 12 pass; anything else is
        // dropped without a reply to the page.
        if (!Regex("\\d{4}-(0[1-9]|1[0-2])").matches(month)) return
        lifecycleScope.launch {
            runCatching {
                if (account == null) {
                    account = api.me()
                    showAccount()
                }
                // return@launch leaves the coroutine, so neither onSuccess nor onFailure runs and
                // the page only sees this error.
                if (account == null) return@launch js("window.MinutoScheduleLive?.receiveError('Inicia sesión en Cuenta para consultar tu calendario.')")
                api.prayerCalendar(month)
            }.onSuccess {
                // The calendar's string form is inserted directly as a script expression, so it
                // must be JSON text.
                js("window.MinutoScheduleLive?.receive($it)")
            }.onFailure {
                js("window.MinutoScheduleLive?.receiveError(${JSONObject.quote(errorMessage(it as Exception))})")
            }
        }
    }

    private fun cancelScheduledReminder(id: String) {
        // Only 36-character ids made of hex digits and dashes are accepted; other ids are ignored.
        if (!Regex("[0-9a-fA-F-]{36}").matches(id)) return
        lifecycleScope.launch {
            runCatching {
                // The local alarm is removed only after the server cancellation succeeds; if the
                // server call throws, the alarm stays and the error is shown.
                api.cancelReminder(id)
                PrayerReminders.cancel(this@RedesignActivity, id)
            }.onSuccess {
                inform("Recordatorio cancelado.")
                js("window.MinutoScheduleLive?.reload()")
            }.onFailure { inform("No se pudo cancelar: ${errorMessage(it as Exception)}") }
        }
    }

    private fun pickScheduleDate(data: JSONObject, field: String) {
        // The end picker edits endDate and every other field edits date; a missing or unparsable
        // value opens the picker on today.
        val raw = data.optString(if (field == "endDate") "endDate" else "date")
        val current = runCatching { LocalDate.parse(raw) }.getOrDefault(LocalDate.now())
        DatePickerDialog(this, { _, year, month, day ->
            val iso = LocalDate.of(year, month + 1, day).toString()
            js("window.MinutoScheduleLive?.receivePicker(${JSONObject.quote(field)},${JSONObject.quote(iso)})")
        }, current.year, current.monthValue - 1, current.dayOfMonth).apply {
            // Start dates cannot be earlier than one day before now; the end-date picker has no
            // lower bound.
            if (field != "endDate") datePicker.minDate = System.currentTimeMillis() - 86_400_000L
        }.show()
    }

    private fun pickScheduleTime(data: JSONObject) {
        val current = runCatching { LocalTime.parse(data.optString("time")) }.getOrDefault(LocalTime.now())
        TimePickerDialog(this, { _, hour, minute ->
            val label = String.format(Locale.US, "%02d:%02d", hour, minute)
            js("window.MinutoScheduleLive?.receivePicker('time',${JSONObject.quote(label)})")
        }, current.hour, current.minute, false).show()
    }

    /**
     * Resuelve modalidades de agendamiento en el cliente para el rango temporal corto.
     */
    private fun scheduleDates(data: JSONObject): List<LocalDate> {
        // The mode labels are the exact Spanish strings the page sends; any other value is
        // rejected below.
        val mode = data.optString("mode")
        val start = LocalDate.parse(data.getString("date"))
        val end = when (mode) {
            "Un día" -> start
            "Todo el mes" -> start.withDayOfMonth(start.lengthOfMonth())
            "Toda la semana" -> start.plusDays(6)
            "Lun. a vie." -> LocalDate.parse(data.getString("endDate"))
            "Continua" -> throw IllegalArgumentException(
                "La modalidad Continua requiere recurrencias en el VPS; no se guardó ningún aviso."
            )
            "Días específicos" -> LocalDate.parse(data.getString("endDate"))
            "Personalizada" -> LocalDate.parse(data.getString("endDate"))
            else -> throw IllegalArgumentException("Selecciona una modalidad válida.")
        }
        if (end.isBefore(start)) {
            throw IllegalArgumentException("La fecha final no puede ser anterior al inicio.")
        }
        // between excludes the end date, so a range is allowed up to start plus 60 days, which is
        // 61 calendar days inclusive.
        val totalDays = ChronoUnit.DAYS.between(start, end)
        if (totalDays > 60L) {
            throw IllegalArgumentException(
                "El rango máximo temporal es de 60 días; para más tiempo se requiere recurrencia en el VPS."
            )
        }

        // Weekday numbers follow DayOfWeek.value, with 1 for Monday through 7 for Sunday; values
        // outside that range are dropped.
        val weekdays = data.optJSONArray("weekdays") ?: JSONArray()
        val selectedWeekdays = (0 until weekdays.length())
            .map { weekdays.optInt(it) }
            .filter { it in 1..7 }
            .toSet()
        if (mode == "Días específicos" && selectedWeekdays.isEmpty()) {
            throw IllegalArgumentException("Marca al menos un día de la semana.")
        }
        // The interval is only validated and used for Personalizada; other modes ignore it.
        val interval = data.optInt("intervalDays", 0)
        if (mode == "Personalizada" && interval !in 2..30) {
            throw IllegalArgumentException("Selecciona un intervalo válido entre 2 y 30 días.")
        }

        val targetDates = mutableListOf<LocalDate>()
        var cursor = start
        // Walks every day from start to end inclusive and keeps the days the mode accepts.
        while (!cursor.isAfter(end)) {
            val offsetDays = ChronoUnit.DAYS.between(start, cursor)
            val accepted = when (mode) {
                "Días específicos" -> selectedWeekdays.contains(cursor.dayOfWeek.value)
                "Lun. a vie." -> cursor.dayOfWeek.value in 1..5
                "Personalizada" -> offsetDays % interval == 0L
                else -> true
            }
            if (accepted) targetDates.add(cursor)
            cursor = cursor.plusDays(1)
        }
        if (targetDates.isEmpty()) {
            throw IllegalArgumentException("No hay fechas que coincidan con esa selección.")
        }
        // At most 31 dates per call. A full 31-day month passes, and a 60-day Personalizada range
        // with interval 2 gives exactly 31 dates (offsets 0 to 60).
        if (targetDates.size > 31) {
            throw IllegalArgumentException(
                "Máximo 31 avisos por operación. Reduce el rango y guarda el resto por separado."
            )
        }
        return targetDates
    }

    /** Guarda el/los compromisos confirmados por VPS y luego crea alarmas locales aproximadas. */
    private fun saveSingleReminder(data: JSONObject) {
        // Shares the activeRequest flag with startPrayer; a second save while one is running is
        // ignored.
        if (!activeRequest.compareAndSet(false, true)) return
        val occurrences: List<Instant>
        try {
            val time = LocalTime.parse(data.getString("time"))
            // Each date is combined with the chosen time in the device's time zone.
            occurrences = scheduleDates(data).map { date ->
                date.atTime(time).atZone(ZoneId.systemDefault()).toInstant()
            }
            // Every occurrence must be more than 30 seconds ahead, which checks the first one as
            // well as the rest.
            if (occurrences.any { !it.isAfter(Instant.now().plusSeconds(30)) }) {
                throw IllegalArgumentException(
                    "Todas las fechas, incluida la primera, deben estar al menos 30 segundos en el futuro."
                )
            }
        } catch (e: Exception) {
            // All validation happens before the coroutine starts, so the flag has to be released
            // here.
            activeRequest.set(false)
            inform(e.message ?: "Fecha, hora o modalidad inválidas.")
            return
        }
        lifecycleScope.launch {
            var savedCount = 0
            var localFailures = 0
            try {
                if (account == null) authenticate()
                // If sign-in did not produce an account, the schedule view is reloaded to reset it
                // and nothing is saved.
                if (account == null) {
                    activeRequest.set(false)
                    js("window.MinutoScheduleLive?.reload()")
                    return@launch
                }
                val currentPost = api.currentPrayer()
                if (currentPost == null) {
                    inform("No hay un llamado vigente que agendar.")
                    activeRequest.set(false)
                    js("window.MinutoScheduleLive?.reload()")
                    return@launch
                }
                val committed = mutableListOf<Pair<Instant, String>>()
                // One occurrence uses the single endpoint and several use the batch endpoint; both
                // must return confirmed commitment, reminder and notification-job ids.
                if (occurrences.size == 1) {
                    val scheduledFor = occurrences.single()
                    val body = api.schedule(currentPost, 1, scheduledFor)
                    val commitment = body.optJSONObject("commitment")
                    val reminder = body.optJSONObject("reminder")
                    val job = body.optJSONObject("notificationJob")
                    val id = commitment?.optString("id").orEmpty()
                    // The save counts only when ok is true, the commitment id has the 36-character
                    // form, and both the reminder and job ids are present.
                    if (!body.optBoolean("ok") || !Regex("[0-9a-fA-F-]{36}").matches(id) ||
                        reminder?.optString("id").isNullOrBlank() || job?.optString("id").isNullOrBlank()
                    ) {
                        throw IllegalArgumentException(
                            "El VPS no confirmó el compromiso y su recordatorio. Revisa Calendario antes de repetir."
                        )
                    }
                    committed.add(scheduledFor to id)
                } else {
                    val body = api.scheduleBatch(currentPost, 1, occurrences)
                    val items = body.optJSONArray("items")
                        ?: throw IllegalStateException("El VPS no devolvió las fechas de la serie. Revisa Calendario.")
                    // The batch must confirm exactly as many items as were requested, both in its
                    // count field and in the items array.
                    if (!body.optBoolean("ok") || body.optInt("count", -1) != occurrences.size ||
                        items.length() != occurrences.size
                    ) throw IllegalArgumentException(
                        "No se pudo verificar la serie completa. Revisa Calendario antes de repetir."
                    )
                    for (index in occurrences.indices) {
                        val item = items.getJSONObject(index)
                        val commitment = item.optJSONObject("commitment")
                        val reminder = item.optJSONObject("reminder")
                        val job = item.optJSONObject("notificationJob")
                        val id = commitment?.optString("id").orEmpty()
                        val returnedInstant = runCatching {
                            Instant.parse(commitment?.optString("scheduledFor").orEmpty())
                        }.getOrNull()
                        // Items are matched by position: each item's scheduledFor must parse to
                        // the very instant requested at the same index.
                        val valid = Regex("[0-9a-fA-F-]{36}").matches(id) &&
                            returnedInstant == occurrences[index] &&
                            !reminder?.optString("id").isNullOrBlank() &&
                            !job?.optString("id").isNullOrBlank()
                        if (!valid) throw IllegalArgumentException(
                            "El servidor no confirmó todas las fechas correctamente. Revisa Calendario."
                        )
                        committed.add(occurrences[index] to id)
                    }
                }
                // Assigned only after every occurrence is validated, so any validation failure
                // above leaves it at 0 and produces the full-failure message.
                savedCount = committed.size
                // Local alarms are created per confirmed commitment. A failure is counted rather
                // than thrown, so one bad alarm does not undo the server save.
                committed.forEach { (instant, id) ->
                    runCatching {
                        PrayerReminders.create(
                            this@RedesignActivity, currentPost.slug, currentPost.title,
                            currentPost.excerpt, 1, instant, id,
                        )
                    }.onFailure { localFailures += 1 }
                }
                val permitted = PrayerReminders.permitted(this@RedesignActivity)
                // On Android 13 and later, notifications need the runtime permission, so it is
                // requested when it is missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !permitted) {
                    ActivityCompat.requestPermissions(
                        this@RedesignActivity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 611,
                    )
                }
                val message = buildString {
                    append("Confirmados ")
                    append(savedCount)
                    append(if (savedCount == 1) " recordatorio en el VPS." else " recordatorios en el VPS.")
                    // Local alarm failures take priority in the message, then a missing
                    // permission; only when both are fine does it confirm the alarms.
                    when {
                        localFailures > 0 -> append(" ")
                            .append(localFailures)
                            .append(" sin alarma local; revisa los permisos.")
                        !permitted -> append(" Autoriza notificaciones del dispositivo.")
                        else -> append(" Alarmas locales programadas (hora aproximada).")
                    }
                }
                js("window.MinutoReplica?.closeSchedule(${JSONObject.quote(message)})")
            } catch (e: Exception) {
                val reason = errorMessage(e)
                // A failure after some commitments were counted reports the partial result and
                // warns against retrying; otherwise only the reason is shown.
                if (savedCount > 0) {
                    val partial = "Se guardaron " + savedCount + " de " + occurrences.size +
                        " recordatorios. No reintentes sin revisar Calendario: " + reason
                    js("window.MinutoReplica?.closeSchedule(${JSONObject.quote(partial)})")
                } else {
                    inform(
                        "No se pudo confirmar el agendamiento: " + reason +
                            ". Revisa Calendario antes de repetir la operación."
                    )
                }
            } finally {
                activeRequest.set(false)
            }
            // Runs after every path that reaches the end of the try, success or failure; the early
            // returns above do their own reload.
            js("window.MinutoScheduleLive?.reload()")
        }
    }

    /**
     * Sends a Bible reply tagged with the request's kind and id; errors are cut to 180 characters.
     */
    internal fun bibleResult(kind: String, id: String, body: JSONObject? = null, error: String? = null) {
        val payload = JSONObject().put("kind", kind).put("id", id)
        body?.let { payload.put("data", it) }
        error?.let { payload.put("error", it.take(180)) }
        js("window.MinutoBibleHost?.receive($payload)")
    }

    /**
     * Picks a Spanish voice from the stored preference: "Voz 3" selects the third voice in
     * VoiceComparator order, an out-of-range choice falls back to the first, and the return value
     * is how many Spanish voices exist (0 if speech is not ready).
     */
    private fun selectReadingVoice(): Int {
        if (!ttsReady) return 0
        val spanish = tts?.voices?.filter { it.locale.language == "es" }?.sortedWith(SelectReadingVoiceComparator()) ?: emptyList()
        val p = getSharedPreferences("minuto_visual_preferences", Context.MODE_PRIVATE)
        val selected = p.getString("voice", "Voz 1")?.substringAfter("Voz ")?.toIntOrNull() ?: 1
        if (selected - 1 in spanish.indices) tts?.voice = spanish[selected - 1]
        else if (spanish.isNotEmpty()) tts?.voice = spanish.first()
        return spanish.size
    }

    /**
     * Speaks one verse per utterance; onDone calls this again for the next verse. Reaching the end
     * clears both flags, and a pause stops the chain.
     */
    private fun advanceBibleVoice() {
        if (!biblePlaying || biblePaused) return
        if (bibleVerseIndex >= bibleVersesToSpeak.size) {
            biblePlaying = false
            biblePaused = false
            return
        }
        val index = bibleVerseIndex++
        tts?.speak(bibleVersesToSpeak[index], TextToSpeech.QUEUE_FLUSH, null, "minuto_bible_$index")
    }

    /**
     * Works as a toggle on the book:chapter:verse key. Tapping while that reference plays pauses
     * it and rewinds one verse; tapping while it is paused resumes it; any other reference starts
     * a new reading. A verse of 0 reads the whole chapter.
     */
    private fun bibleAudio(data: JSONObject, kind: String, id: String) {
        if (!ttsReady) return bibleResult(kind, id, null, "La lectura de voz no está disponible.")
        val book = data.optString("book")
        val chapter = data.optInt("chapter")
        val verse = data.optInt("verse")
        val audioReference = "$book:$chapter:$verse"
        if (biblePlaying && bibleAudioReference == audioReference) {
            biblePlaying = false
            biblePaused = true
            tts?.stop()
            bibleVerseIndex = (bibleVerseIndex - 1).coerceAtLeast(0)
            return bibleResult(kind, id, JSONObject().put("message", "Lectura pausada. Toca Escuchar para continuar."), null)
        }
        if (biblePaused && bibleAudioReference == audioReference && bibleVersesToSpeak.isNotEmpty()) {
            selectReadingVoice()
            biblePlaying = true
            biblePaused = false
            advanceBibleVoice()
            return bibleResult(kind, id, JSONObject().put("message", "Lectura reanudada."), null)
        }
        if (biblePlaying) {
            biblePlaying = false
            tts?.stop()
        }
        // The reference is recorded before the chapter loads, so the pause and resume checks match
        // on the next tap.
        biblePaused = false
        bibleAudioReference = audioReference
        lifecycleScope.launch {
            runCatching {
                val chapterPayload = api.bibleChapter(book, chapter).getJSONArray("verses")
                val verses = (0 until chapterPayload.length())
                    .map { chapterPayload.getJSONObject(it) }
                    .filter { verse == 0 || it.optInt("verse") == verse }
                    .map { it.optString("text") }
                    .filter { it.isNotBlank() }
                if (verses.isEmpty()) error("No hay texto para leer.")
                val available = selectReadingVoice()
                if (available == 0) error("No hay voces españolas disponibles en el dispositivo.")
                // Stops reading the call aloud so two readings never overlap, and tells the page
                // its audio control is off.
                if (speaking) {
                    tts?.stop()
                    speaking = false
                    js("s.audio=false;draw(false)")
                }
                bibleVersesToSpeak = verses
                bibleVerseIndex = 0
                biblePlaying = true
                biblePaused = false
                advanceBibleVoice()
                available
            }.onSuccess {
                // Fewer than four Spanish voices are reported together with the count; otherwise
                // it confirms the selected voice.
                val note = if (it < 4) "Leyendo. Hay $it voces españolas disponibles en este dispositivo."
                else "Lectura iniciada con tu voz seleccionada."
                bibleResult(kind, id, JSONObject().put("message", note), null)
            }.onFailure {
                bibleResult(kind, id, null, errorMessage(it as Exception))
            }
        }
    }

    /**
     * kind and id are truncated before use. Audio requests are handled here with text-to-speech,
     * and every other kind goes to runBibleAction.
     */
    private fun bibleAction(data: JSONObject) {
        val kind = data.optString("kind").take(40)
        val id = data.optString("id").take(80)
        if (kind == "audio") {
            bibleAudio(data, kind, id)
            return
        }
        lifecycleScope.launch { runBibleAction(kind, id, data) }
    }

    /**
     * Toggles reading the current call aloud. The title and body are joined and capped at 18 000
     * characters, with the excerpt standing in for a blank body. onDone ignores this utterance id,
     * so speaking stays true until the next toggle or until a Bible reading clears it.
     */
    private fun toggleAudio() {
        if (!ttsReady) return inform("La voz de lectura aún no está disponible.")
        if (speaking) {
            tts?.stop()
            speaking = false
            js("s.audio=false;draw(false)")
            return
        }
        val liveCall = currentLiveCall
        val title = liveCall?.title ?: post?.title
        val body = fullBody.ifBlank { liveCall?.excerpt ?: post?.excerpt ?: "" }
        val content = listOfNotNull(title, body).joinToString(". ").take(18_000)
        if (content.isBlank()) return inform("No hay contenido disponible para lectura.")
        val spanish = tts?.voices?.filter { it.locale.language == "es" }?.sortedWith(ToggleAudioComparator()) ?: emptyList()
        val p = getSharedPreferences("minuto_visual_preferences", Context.MODE_PRIVATE)
        val selected = p.getString("voice", "Voz 1")?.substringAfter("Voz ")?.toIntOrNull() ?: 1
        // Uses the same voice choice as selectReadingVoice, but also warns the user when the
        // preferred voice number is not installed.
        if (selected - 1 in spanish.indices) tts?.voice = spanish[selected - 1]
        else if (spanish.isNotEmpty()) {
            tts?.voice = spanish.first()
            inform("Solo hay ${spanish.size} voz/voces españolas instaladas. Las cuatro voces requieren integración adicional.")
        }
        tts?.speak(content, TextToSpeech.QUEUE_FLUSH, null, "minuto_voice_reading")
        speaking = true
        js("s.audio=true;draw(false)")
    }

    private fun sharePrayer() {
        val liveCall = currentLiveCall
        // Only an active call can be shared; an inactive or missing snapshot just shows a message.
        if (liveCall == null || !liveCall.isActive) {
            inform("No hay un llamado vigente para compartir.")
            return
        }
        val text = "Únete al llamado de oración: ${liveCall.title}. ${liveCall.excerpt}\n" +
            "https://oracion-ejemplo.example/web"
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text),
                "Compartir llamado de oración",
            )
        )
        js("s.modal='';draw(false)")
    }

    /**
     * Cancels the loops and the countdown, shuts down speech, and detaches the bridge before
     * destroying the WebView.
     */
    override fun onDestroy() {
        startupWatchdog?.cancel()
        liveCallSyncJob?.cancel()
        prayerJob?.cancel()
        tts?.stop()
        tts?.shutdown()
        web.removeJavascriptInterface("MinutoNative")
        web.destroy()
        super.onDestroy()
    }

    /**
     * Inner class so bridge calls can reach the activity's state; the page reaches it as
     * window.MinutoNative.
     */
    inner class NativePort {
        /**
         * Entry point for every page action. Oversized calls are dropped silently, a payload that
         * is not valid JSON becomes an empty object so handlers see their defaults, and unknown
         * actions do nothing.
         */
        @JavascriptInterface
        fun perform(action: String, payload: String) {
            if (payload.length > 3_000 || action.length > 40) return
            val data = runCatching { JSONObject(payload) }.getOrDefault(JSONObject())
            // El puente de JavaScript llega fuera del hilo principal; las acciones se ejecutan en él.
            runOnUiThread {
                // A prayer already in progress blocks prayer-toggle; the three picker actions
                // reuse two dialogs, and only the field argument differs.
                when (action) {
                    "ready" -> Unit
                    "prayer-toggle" -> if (session != null) inform("La oración está en curso; espera a que se verifique su finalización.") else startPrayer()
                    "audio" -> toggleAudio()
                    "bible" -> bibleAction(data)
                    "preferences" -> persistPreferences(data)
                    "share" -> sharePrayer()
                    "account" -> accountAction()
                    "auth-retry" -> loadAccount()
                    "auth-google" -> lifecycleScope.launch { performNativePort() }
                    "schedule" -> saveSingleReminder(data)
                    "cancel-schedule" -> cancelScheduledReminder(data.optString("id"))
                    "calendar" -> loadPrayerCalendar(data.optString("month"))
                    "pick-schedule-date" -> pickScheduleDate(data, "date")
                    "pick-schedule-end" -> pickScheduleDate(data, "endDate")
                    "pick-schedule-time" -> pickScheduleTime(data)
                }
            }
        }
    }
}
