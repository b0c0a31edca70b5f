package com.elneria.app.ui

import android.app.Application
import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.elneria.app.StubServer
import com.elneria.app.data.SecretStore
import com.elneria.app.launchSignedIn
import com.elneria.app.waitForText
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The Bible screen (Page.BIBLE) from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BibleTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun openBible(query: String? = null) {
        rule.launchSignedIn()
        rule.onNodeWithText("Biblia").performClick()
        rule.waitForText("Versículo del día")
        // The status line (item 5) shows a progress bar until the books, the daily verse and the
        // favorites are in; a reference typed before the books arrive is searched as words.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(5)
        rule.waitUntil(15_000) { rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }
        query?.let(::search)
    }

    private fun search(query: String) {
        seek(hasSetTextAction())
        rule.onNode(hasSetTextAction()).performTextReplacement(query)
        rule.onNodeWithContentDescription("Buscar").tap()
    }

    /** Scrolls the list until a row matching [matcher] is there (rows off screen aren't composed). */
    private fun seek(matcher: SemanticsMatcher) = rule.waitUntil(15_000) {
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(matcher) }.isSuccess
    }
    private fun seek(text: String) = seek(hasText(text))

    /** The reader header's title (the search field may hold the same text). */
    private fun header(title: String) = seek(hasText(title) and hasSetTextAction().not())

    /** Clicks through semantics: on this small screen the bottom bar and "Personalización" cover parts of the list. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** The reader's focused card carries the check mark "Versículo seleccionado". */
    private val focused = hasContentDescription("Versículo seleccionado")
    private fun waitForFocused(reference: String) = seek(hasText(reference) and focused)
    private fun focusedAction(description: String) = rule.onNode(hasContentDescription(description) and hasAnyAncestor(focused))

    /** The reader header's icon buttons (previous, read the chapter, next) have no label: found by order. */
    private fun headerButton(index: Int) = rule.onAllNodes(SemanticsMatcher("unlabelled button") {
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button && SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.Text !in it.config
    })[index]

    @Test fun sheetPicksTestamentBookChapterAndVerseThenReaderShowsThatVerse() {
        openBible()
        seek("Nuevo Testamento")
        rule.onNodeWithText("Nuevo Testamento").tap()
        rule.waitForText("Juan")
        rule.onNodeWithText("Juan").performClick()
        rule.waitForText("Juan · capítulos")
        rule.onNodeWithText("3").performClick()
        rule.waitForText("Selecciona el número para abrir el capítulo completo.")
        rule.onNodeWithText("16").performClick()
        // The reader scrolls there by itself (no seek here).
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Juan 3:16") and focused).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("Juan 3:16") and focused).assertIsDisplayed()
    }

    @Test fun headerButtonsOpenThePreviousAndNextChapter() {
        openBible("Génesis 1")
        header("Génesis 1")
        headerButton(0).assertIsNotEnabled()
        headerButton(2).tap()
        header("Génesis 2")
        headerButton(0).tap()
        header("Génesis 1")
    }

    /** MinutoLiveFeed outlives the activity: clears its daily verse (no setter for that). */
    @Suppress("UNCHECKED_CAST")
    private fun clearLiveDaily() {
        (MinutoLiveFeed::class.java.getDeclaredField("daily\$delegate").apply { isAccessible = true }.get(MinutoLiveFeed) as MutableState<MinutoDailyLive?>).value = null
    }

    @Test fun dailyCardOpensItsChapterAndTheLiveVerseWinsOverTheApis() {
        clearLiveDaily()
        rule.launchSignedIn()
        rule.waitUntil(15_000) { MinutoLiveFeed.daily != null } // MinutoLiveSync's first read (its next is 30 s later)
        try {
            MinutoLiveFeed.acceptDaily(MinutoDailyLive("ROM", "Romanos", 8, 3, "Versículo en vivo."))
            rule.onNodeWithText("Biblia").performClick()
            rule.waitForText("Versículo en vivo.")
            rule.onNode(hasText("Romanos 8:3") and hasClickAction()).tap()
            waitForFocused("Romanos 8:3")
            seek("Versículo en vivo.") // the API's verse, loaded meanwhile, did not replace it
        } finally {
            clearLiveDaily()
        }
    }

    @Test fun searchByReferenceOpensTheVerseAndByWordsListsResultsThatOpen() {
        openBible("Juan 3:16")
        waitForFocused("Juan 3:16")
        search("corazón")
        seek("Resultados (1)")
        rule.onAllNodes(hasText("Mateo 5:3") and hasClickAction()).onLast().tap()
        waitForFocused("Mateo 5:3")
    }

    @Test fun searchRejectsShortQueriesTakesBookCodesAndSearchesOutOfRangeChaptersAsWords() {
        openBible("a")
        seek("Escribe al menos dos caracteres para buscar.")
        search("jhn 4") // a book code in any case is a reference
        seek("Juan 4")
        search("Juan 22") // beyond the book's chapters: searched as words
        seek("Resultados (0)")
    }

    @Test fun favoriteIsSavedListedAndRemoved() {
        openBible("Juan 3:16")
        waitForFocused("Juan 3:16")
        focusedAction("Guardar favorito").tap()
        // The notices ("Guardado en tus favoritos.") pass after 3.2 s of the test clock, which runs
        // ahead of real time; the counts stay.
        seek("Mis favoritos (1)")
        rule.onNodeWithText("Mis favoritos (1)").tap()
        seek("Volver a lectura")
        rule.onAllNodes(hasContentDescription("Quitar de favoritos")).onLast().tap()
        seek("Mis favoritos (0)")
    }

    @Test fun favoriteWithoutAValidSessionShowsTheServersMessage() {
        openBible("Juan 3:16")
        waitForFocused("Juan 3:16")
        val store = SecretStore(ApplicationProvider.getApplicationContext()) // the server revokes both tokens
        (URL(StubServer.shared.base + "/v1/auth/mobile/logout").openConnection() as HttpURLConnection).run {
            doOutput = true
            outputStream.use { it.write("""{"accessToken":"${store.get("access")}","refreshToken":"${store.get("refresh")}"}""".toByteArray()) }
            assertEquals(200, responseCode)
        }
        focusedAction("Guardar favorito").tap()
        seek("No se pudo guardar el cambio: Inicia sesión para continuar.")
    }

    @Test fun shareSendsReferenceVersionAndTextThroughAChooser() {
        openBible("Juan 3:16")
        waitForFocused("Juan 3:16")
        focusedAction("Compartir Juan 3:16").tap()
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Compartir versículo", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Juan 3:16 (RV1909)\nTexto de muestra de Juan 3:16 sobre el amor y la vida.", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun readsAVerseAndTheChapterAloudOnceTheEngineIsReady() {
        openBible("Juan 4:3")
        waitForFocused("Juan 4:3")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        focusedAction("Escuchar Juan 4:3").tap() // the engine isn't ready: nothing is spoken
        rule.waitForIdle()
        assertNull(tts.lastSpokenText)
        rule.runOnUiThread { tts.onInitListener.onInit(TextToSpeech.SUCCESS) }
        focusedAction("Escuchar Juan 4:3").tap()
        rule.waitUntil { tts.lastSpokenText == "Juan 4:3. Texto de muestra de Juan 4:3 sobre un viaje." }
        header("Juan 4")
        headerButton(1).tap()
        rule.waitUntil { tts.lastSpokenText == (1..4).joinToString(" ") { n ->
            "Versículo $n. Texto de muestra de Juan 4:$n " + if (n == 3) "sobre un viaje." else "para pruebas." } }
    }
}
