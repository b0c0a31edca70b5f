// Stand-in for the WebView's renderer, for runs where it can't be had (Robolectric here, whose
// WebView runs no JavaScript); it is not part of the app (test scope only). A Robolectric shadow of
// android.webkit.WebView that hands the page to a headless Chromium (Debian's /usr/bin/chromium)
// over the DevTools protocol, so that RedesignActivity's Kotlin and its page's JS meet. It covers
// only what RedesignActivity calls: addJavascriptInterface/removeJavascriptInterface (the page's
// calls reach the object's @JavascriptInterface methods on a "JavaBridge" thread, as on a device),
// loadDataWithBaseURL (the data is served at the base URL; other subresources are refused),
// evaluateJavascript (the result as JSON text, "null" for undefined or an exception), the
// WebViewClient's shouldOverrideUrlLoading and onPageFinished, the WebChromeClient's onJsConfirm, and
// destroy (Chromium ends with it, or when the JVM exits). Client callbacks and evaluation results are
// posted to Robolectric's main looper. AppLauncher registers it, with CallThroughJsResult:
// @Config(shadows = [ChromiumWebView::class, ChromiumWebView.CallThroughJsResult::class]).
package com.elneria.app.stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import java.lang.reflect.Proxy
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJsResult
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ChromiumWebView : ShadowWebView() {
    @field:RealObject lateinit var view: WebView
    private val main = Handler(Looper.getMainLooper())
    private val bridge = Executors.newSingleThreadExecutor { Thread(it, "JavaBridge").apply { isDaemon = true } }
    private var served: Served? = null
    private val chromium by lazy { Chromium(::onEvent) }

    private class Served(val url: String, val data: String, val contentType: String)

    /** Defines window[name] in every new document; each method hands its call to the page's binding. */
    @Implementation override fun addJavascriptInterface(obj: Any, name: String) {
        super.addJavascriptInterface(obj, name)
        val q = JSONObject::quote
        val methods = obj.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
            .map { it.name }.toSet().joinToString(",") {
                "${q(it)}:function(){$BINDING(JSON.stringify({o:${q(name)},m:${q(it)},a:[].slice.call(arguments)}))}"
            }
        chromium.call("Page.addScriptToEvaluateOnNewDocument", JSONObject().put("source", "window[${q(name)}]={$methods};"))
            .get(20, TimeUnit.SECONDS)
    }

    @Implementation override fun loadDataWithBaseURL(
        baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?
    ) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        val url = baseUrl ?: "about:blank"
        served = Served(url, data.orEmpty(), "${mimeType ?: "text/html"}; charset=${encoding ?: "UTF-8"}")
        chromium.call("Page.navigate", JSONObject().put("url", url))
    }

    @Implementation override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        chromium.call("Runtime.evaluate", JSONObject().put("expression", script).put("returnByValue", true)).thenAccept { r ->
            r.optJSONObject("exceptionDetails")?.let { println("[page] exception in ${script.take(80)}: ${describe(it)}") }
            val result = r.optJSONObject("result")
            // A one-element array's text, brackets dropped, is the value as JSON text.
            val json = if (result == null || !result.has("value") || r.has("exceptionDetails")) "null"
            else JSONArray().put(result.get("value")).toString().let { it.substring(1, it.length - 1) }
            if (callback != null) main.post { callback.onReceiveValue(json) }
        }
    }

    @Implementation override fun destroy() {
        super.destroy()
        chromium.close()
    }

    /** For the host: evaluates [expression] in the page now (not through the looper) and returns its value. */
    fun eval(expression: String): Any? {
        val r = chromium.call(
            "Runtime.evaluate", JSONObject().put("expression", expression).put("returnByValue", true).put("awaitPromise", true)
        ).get(30, TimeUnit.SECONDS)
        r.optJSONObject("exceptionDetails")?.let { error("JS error: ${describe(it)}") }
        return r.getJSONObject("result").opt("value")
    }

    fun screenshot(file: File) = file.writeBytes(
        Base64.getDecoder().decode(chromium.call("Page.captureScreenshot", JSONObject()).get(30, TimeUnit.SECONDS).getString("data"))
    )

    private fun describe(details: JSONObject) = details.optJSONObject("exception")?.optString("description") ?: details.optString("text")

    private fun onEvent(method: String, p: JSONObject) {
        when (method) {
            "Fetch.requestPaused" -> requestPaused(p.getJSONObject("request"), p.getString("requestId"), p.optString("resourceType"))
            "Page.loadEventFired" -> main.post { webViewClient?.onPageFinished(view, served?.url) }
            "Page.javascriptDialogOpening" -> main.post {
                val answer = jsResult { ok -> chromium.call("Page.handleJavaScriptDialog", JSONObject().put("accept", ok)) }
                val message = p.optString("message")
                val handled = p.optString("type") == "confirm" &&
                    webChromeClient?.onJsConfirm(view, p.optString("url"), message, answer) == true
                if (!handled) {
                    println("[page] ${p.optString("type")}(\"$message\") not handled by the WebChromeClient; cancelled")
                    answer.cancel()
                }
            }
            "Runtime.bindingCalled" -> if (p.optString("name") == BINDING) bridge.execute { bridgeCall(JSONObject(p.getString("payload"))) }
            "Runtime.exceptionThrown" -> println("[page] uncaught: ${describe(p.getJSONObject("exceptionDetails"))}")
        }
    }

    /** The base URL gets the loaded data; a page's own navigation asks the WebViewClient; nothing else is fetched. */
    private fun requestPaused(request: JSONObject, id: String, resourceType: String) {
        val page = served
        val params = JSONObject().put("requestId", id)
        when {
            page != null && request.getString("url") == page.url -> chromium.call(
                "Fetch.fulfillRequest", params.put("responseCode", 200)
                    .put("responseHeaders", JSONArray().put(JSONObject().put("name", "Content-Type").put("value", page.contentType)))
                    .put("body", Base64.getEncoder().encodeToString(page.data.toByteArray()))
            )
            resourceType == "Document" -> main.post {
                val navigation = object : WebResourceRequest {
                    override fun getUrl(): Uri = Uri.parse(request.getString("url"))
                    override fun isForMainFrame() = true
                    override fun isRedirect() = false
                    override fun hasGesture() = true
                    override fun getMethod(): String = request.getString("method")
                    override fun getRequestHeaders() = emptyMap<String, String>()
                }
                if (webViewClient?.shouldOverrideUrlLoading(view, navigation) == true) {
                    chromium.call("Fetch.failRequest", params.put("errorReason", "Aborted"))
                } else chromium.call("Fetch.continueRequest", params)
            }
            else -> chromium.call("Fetch.failRequest", params.put("errorReason", "BlockedByClient"))
        }
    }

    /** Runs one page call on the bridge thread: arguments arrive as strings, as RedesignActivity's port takes them. */
    private fun bridgeCall(call: JSONObject) {
        val args = call.getJSONArray("a")
        val name = call.getString("m")
        val target = getJavascriptInterface(call.getString("o")) ?: return
        val method = target.javaClass.methods.firstOrNull {
            it.name == name && it.parameterCount == args.length() && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: return println("[bridge] no $name/${args.length()}")
        runCatching { method.invoke(target, *Array(args.length()) { i -> if (args.isNull(i)) null else args.get(i).toString() }) }
            .onFailure { println("[bridge] $name threw ${it.cause ?: it}") }
    }

    /** JsResult's constructor is hidden; its ResultReceiver hears confirm() and cancel(). */
    private fun jsResult(answer: (Boolean) -> Unit): JsResult {
        val receiverType = Class.forName("android.webkit.JsResult\$ResultReceiver")
        val receiver = Proxy.newProxyInstance(receiverType.classLoader, arrayOf(receiverType)) { _, m, args ->
            if (m.name == "onJsResultComplete") answer(JsResult::class.java.getMethod("getResult").invoke(args[0]) as Boolean)
            null
        }
        return JsResult::class.java.getDeclaredConstructor(receiverType).newInstance(receiver)
    }

    /** Robolectric's ShadowJsResult only records cancel(); this one also lets it reach the ResultReceiver. */
    @Implements(JsResult::class)
    class CallThroughJsResult : ShadowJsResult() {
        @field:RealObject lateinit var realJsResult: JsResult
        @Implementation override fun cancel() {
            super.cancel()
            Shadow.directlyOn<Unit, JsResult>(realJsResult, JsResult::class.java, "cancel")
        }
    }

    /** One headless Chromium and its one page, over the browser's DevTools WebSocket (flat session). */
    class Chromium(private val onEvent: (String, JSONObject) -> Unit) : WebSocket.Listener {
        private val dir = Files.createTempDirectory("webview-chromium").toFile()
        private val process = ProcessBuilder(
            "/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
            "--disable-background-networking", "--disable-component-update", "--disable-sync", "--remote-debugging-port=0",
            "--user-data-dir=$dir", "--window-size=412,900", "about:blank"
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        private val hook = Thread { close() }.also { Runtime.getRuntime().addShutdownHook(it) }
        private val pending = ConcurrentHashMap<Int, CompletableFuture<JSONObject>>()
        private val seq = AtomicInteger()
        private val text = StringBuilder()
        private val socket: WebSocket
        private var session: String? = null

        init {
            // Chromium writes its port and the browser's WebSocket path once it listens.
            val portFile = File(dir, "DevToolsActivePort")
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
            while (lines(portFile)?.size != 2) {
                check(System.nanoTime() < deadline && process.isAlive) { "Chromium did not start" }
                Thread.sleep(50)
            }
            val (port, path) = lines(portFile)!!
            socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI("ws://127.0.0.1:$port$path"), this)
                .get(20, TimeUnit.SECONDS)
            val target = call("Target.createTarget", JSONObject().put("url", "about:blank")).get(20, TimeUnit.SECONDS).getString("targetId")
            session = call("Target.attachToTarget", JSONObject().put("targetId", target).put("flatten", true))
                .get(20, TimeUnit.SECONDS).getString("sessionId")
            listOf(
                "Page.enable" to JSONObject(),
                "Runtime.enable" to JSONObject(),
                "Runtime.addBinding" to JSONObject().put("name", BINDING),
                "Fetch.enable" to JSONObject().put("patterns", JSONArray().put(JSONObject().put("urlPattern", "*")))
            ).forEach { (method, params) -> call(method, params).get(20, TimeUnit.SECONDS) }
        }

        private fun lines(file: File) = runCatching { file.readLines().filter { it.isNotBlank() } }.getOrNull()

        /** Sends one command, to the page once attached (else to the browser); the future holds its result. */
        fun call(method: String, params: JSONObject): CompletableFuture<JSONObject> {
            val id = seq.incrementAndGet()
            val reply = CompletableFuture<JSONObject>().also { pending[id] = it }
            val message = JSONObject().put("id", id).put("method", method).put("params", params)
            session?.let { message.put("sessionId", it) }
            synchronized(this) { socket.sendText(message.toString(), true).join() }
            return reply
        }

        override fun onText(socket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) {
                val m = JSONObject(text.toString())
                text.setLength(0)
                if (m.has("id")) pending.remove(m.getInt("id"))?.let { reply ->
                    if (m.has("error")) reply.completeExceptionally(IllegalStateException("${m.get("error")}"))
                    else reply.complete(m.optJSONObject("result") ?: JSONObject())
                } else runCatching { onEvent(m.getString("method"), m.optJSONObject("params") ?: JSONObject()) }
                    .onFailure { println("[chromium] $it") }
            }
            socket.request(1)
            return null
        }

        fun close() {
            if (!process.isAlive) return
            process.descendants().forEach { it.destroy() }
            process.destroy()
            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
            dir.deleteRecursively()
            runCatching { Runtime.getRuntime().removeShutdownHook(hook) }
        }
    }

    private companion object {
        /** The page-side function that carries interface calls to Kotlin (a DevTools binding). */
        const val BINDING = "__wvBridge"
    }
}
