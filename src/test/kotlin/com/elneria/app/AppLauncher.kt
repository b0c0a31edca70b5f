package com.elneria.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.elneria.app.stubs.ChromiumWebView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow

/**
 * Starts the app with Robolectric as its host (README: "Start the app"); not part of the test run.
 * Settings: minuto.activity (MainActivity or RedesignActivity), minuto.apiBase (else the stand-in
 * server is started), minuto.stubAccount.email/name (the sign-in stand-in's account),
 * minuto.settleSeconds. Prints the screen's text and saves target/screen-<activity>.png. A WebView's
 * page runs in headless Chromium (ChromiumWebView): its visible text and Chromium's screenshot are used.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ChromiumWebView::class, ChromiumWebView.CallThroughJsResult::class])
class AppLauncher {
    @Test fun launch() {
        if (System.getProperty("minuto.apiBase") == null) StubServer().use()
        val name = System.getProperty("minuto.activity", "MainActivity")
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName("com.elneria.app.$name") as Class<Activity>).setup().get()
        repeat(System.getProperty("minuto.settleSeconds", "8").toInt() * 4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(250)
        }
        val root = activity.window.decorView
        println("=== $name shows ===")
        texts(root).forEach(::println)
        val png = File("target/screen-$name.png")
        webView(root)?.let { Shadow.extract<ChromiumWebView>(it) }?.let { page ->
            println("=== page text ===")
            println(page.eval("document.body.innerText"))
            println("=== Bible frame text ===")
            println(page.eval("document.querySelector('#bible iframe')?.contentDocument.body.innerText ?? ''"))
            page.screenshot(png)
            println("=== screenshot (Chromium): ${png.absolutePath} ===")
            return
        }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: ${png.absolutePath} ===")
    }

    private fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    /** The text of the views that show (a hidden cover's text is left out). */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewRootForTest -> semantics(view.semanticsOwner.unmergedRootSemanticsNode)
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun semantics(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }) +
            node.children.flatMap(::semantics)
}
