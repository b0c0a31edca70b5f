package com.elneria.app.ui

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elneria.app.data.MinutoApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Members used here but declared in other parts:
//   private fun parseBibleVerses(data: JSONObject, book: BibleBook?, chapter: Int, catalog: List<BibleBook>): List<BibleVerse>
//   private fun setFavorites(state: MutableState<List<BibleVerse>>, list: List<BibleVerse>)
//   private fun setVerses(state: MutableState<List<BibleVerse>>, list: List<BibleVerse>)
//   private fun setBook(state: MutableState<BibleBook>, book: BibleBook)
//   private fun setChapter(state: MutableIntState, i: Int)
//   fun setVerseNumber(state: MutableIntState, i: Int)
//   fun setView(state: MutableState<BibleView>, view: BibleView)
//   private fun setError(state: MutableState<String?>, s: String?)
//   private fun setMessage(state: MutableState<String>, s: String)
//   fun setStep(state: MutableState<BibleStep?>, step: BibleStep?)
//   fun openChapter(..., book: BibleBook, chapter: Int, selectedVerse: Int = 0)

private fun readBooks(state: MutableState<List<BibleBook>>): List<BibleBook> = state.value

fun readVerse(state: MutableState<BibleVerse>): BibleVerse = state.value

fun readFavorites(state: MutableState<List<BibleVerse>>): List<BibleVerse> = state.value

fun readVerses(state: MutableState<List<BibleVerse>>): List<BibleVerse> = state.value

fun readResults(state: MutableState<List<BibleVerse>>): List<BibleVerse> = state.value

fun readBook(state: MutableState<BibleBook>): BibleBook = state.value

fun readChapter(state: MutableIntState): Int = state.intValue

fun readVerseNumber(state: MutableIntState): Int = state.intValue

fun readView(state: MutableState<BibleView>): BibleView = state.value

fun readQuery(state: MutableState<String>): String = state.value

fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readError(state: MutableState<String?>): String? = state.value

fun readMessage(state: MutableState<String>): String = state.value

private fun readStep(state: MutableState<BibleStep?>): BibleStep? = state.value

private fun readSearch(state: MutableState<String>): String = state.value

private fun readSelectedBook(state: MutableState<BibleBook>): BibleBook = state.value

fun readSelectedVerse(state: MutableIntState): Int = state.intValue

fun readChapterVerses(state: MutableState<List<BibleVerse>>): List<BibleVerse> = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTitle(state: MutableState<String>): String = state.value

private fun readReady(state: MutableState<Boolean>): Boolean = state.value

private fun writeReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun speak(
    speech: TextToSpeech,
    preferences: MinutoUserPreferences,
    ready: MutableState<Boolean>,
    message: MutableState<String>,
    text: String
) {
    // Until the engine reports ready, nothing is queued and the user only sees a notice.
    if (!readReady(ready)) {
        setMessage(message, "El lector de voz todavía no está disponible.")
        return
    }
    try {
        // The chosen voice is applied on every call, so a preference change takes effect at the
        // next reading.
        MinutoVoiceProfiles.apply(speech, preferences.voice)
        // Stopping first, together with QUEUE_FLUSH on the first piece, ensures a new request
        // never plays after leftovers from an earlier one.
        speech.stop()
        // Queue the text in pieces of at most 2300 characters; the first piece replaces anything already queued.
        text.chunked(2300).forEachIndexed { index, chunk ->
            speech.speak(chunk, if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "biblia_${System.nanoTime()}_$index")
        }
    } catch (exception: Exception) {
        // Any engine failure, including an unusable voice, ends in this notice instead of
        // propagating.
        setMessage(message, "Revisa las voces de Android para utilizar la lectura.")
    }
}

fun share(context: Context, verse: BibleVerse) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        // The shared text is the reference tagged with the version, then the verse text on a new
        // line.
        putExtra(Intent.EXTRA_TEXT, "${verse.reference} (RV1909)\n${verse.text}")
    }
    context.startActivity(Intent.createChooser(intent, "Compartir versículo"))
}

fun refreshFavorites(
    scope: CoroutineScope,
    api: MinutoApi,
    books: MutableState<List<BibleBook>>,
    favorites: MutableState<List<BibleVerse>>,
    error: MutableState<String?>
) {
    scope.launch {
        try {
            val data = api.bibleFavorites()
            // No book and chapter 0 are passed because favorites span many books; each verse is
            // resolved against the loaded catalog instead.
            setFavorites(favorites, parseBibleVerses(data, null, 0, readBooks(books)))
        } catch (exception: Exception) {
            setError(error, "No se pudieron consultar tus favoritos: ${exception.message ?: "sin conexión"}")
        }
    }
}

fun toggleFavorite(
    scope: CoroutineScope,
    api: MinutoApi,
    error: MutableState<String?>,
    favorites: MutableState<List<BibleVerse>>,
    message: MutableState<String>,
    books: MutableState<List<BibleBook>>,
    verse: BibleVerse
) {
    scope.launch {
        // Clearing first keeps an earlier failure's text from showing alongside this attempt's
        // result.
        setError(error, null)
        try {
            // Whether to add or remove is decided from the local favorites list, so a list out of
            // step with the server picks the wrong call until the next refresh.
            val current = readFavorites(favorites).any { it.key == verse.key }
            if (current) api.bibleRemove(verse.book, verse.chapter, verse.verse)
            else api.bibleSave(verse.book, verse.chapter, verse.verse)
            // The local list changes only after the API call returns; if it throws, the list stays
            // as it was and only the error is set.
            setFavorites(favorites, if (current) readFavorites(favorites).filterNot { it.key == verse.key } else readFavorites(favorites) + verse)
            setMessage(message, if (current) "Quitado de tus favoritos." else "Guardado en tus favoritos.")
            // This starts a separate coroutine that reloads from the server and overwrites the
            // local edit, so a failure there is reported through its own error text.
            refreshFavorites(scope, api, books, favorites, error)
        } catch (exception: Exception) {
            setError(error, "No se pudo guardar el cambio: ${exception.message ?: "sin conexión"}")
        }
    }
}

/**
 * A verse whose book code is missing from the catalog still gets a usable book, built from the
 * verse's own fields, with its chapter raised to at least 1 and "OT" used as the section.
 */
fun matchingBook(books: MutableState<List<BibleBook>>, verse: BibleVerse): BibleBook =
    readBooks(books).firstOrNull { it.code == verse.book } ?: BibleBook(verse.book, verse.bookName, verse.chapter.coerceAtLeast(1), "OT")

fun showReader(
    currentBook: MutableState<BibleBook>,
    currentChapter: MutableIntState,
    verses: MutableState<List<BibleVerse>>,
    currentVerse: MutableIntState,
    view: MutableState<BibleView>,
    step: MutableState<BibleStep?>,
    error: MutableState<String?>,
    book: BibleBook,
    chapter: Int,
    loadedVerses: List<BibleVerse>,
    selectedVerse: Int
) {
    // Book, chapter, verses and verse number are set before the view switches to READER, and any
    // pending step and error are cleared.
    setBook(currentBook, book)
    setChapter(currentChapter, chapter)
    setVerses(verses, loadedVerses)
    setVerseNumber(currentVerse, selectedVerse)
    setView(view, BibleView.READER)
    setStep(step, null)
    setError(error, null)
}
