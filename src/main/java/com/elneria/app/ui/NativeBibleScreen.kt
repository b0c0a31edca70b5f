/*
 * Builds a Compose Bible screen backed by MinutoApi. On first composition it loads the book
 * catalog, the daily verse and the saved favorites. Every response goes through tolerant JSON
 * readers that try several key names and wrapper shapes. NativeBibleScreen creates all state as
 * remembered MutableState holders and passes those holders, not values, to top-level helpers such
 * as openChapter, searchBible and toggleFavorite. Those helpers write the holders from coroutines
 * in the screen's scope, and each write recomposes the list or the bottom sheet. The sheet lets
 * the user pick a testament, then a book, chapter and verse, and it shares no state with the open
 * chapter until a verse is chosen.
 */
package com.elneria.app.ui

import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elneria.app.R
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elneria.app.data.MinutoApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ColorScheme
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

// Top-level Bible helper functions. They read books, verses and their fields out of
// loosely shaped JSON responses, and normalize book names.
private fun JSONObject.bibleArray(vararg keys: String): JSONArray? {
  // Keys are tried in the order given. A direct array under the key wins. If the key instead holds
  // an object, the first array found under a fixed list of wrapper names is used. For example,
  // {"data":{"items":[...]}} searched with "books", "data" skips "books" and returns the items
  // array. The result is null only when no key yields an array.
  for (key in keys) {
    optJSONArray(key)?.let { return it }
    optJSONObject(key)?.let { nested ->
      for (nestedKey in listOf("items", "books", "results", "verses", "favorites", "data")) {
        nested.optJSONArray(nestedKey)?.let { return it }
      }
    }
  }
  return null
}

private fun JSONObject.bibleText(vararg keys: String): String {
  // The first key whose trimmed text is non-empty and is not the literal "null" wins, so a JSON
  // null is skipped like a missing key. A number stored under the key comes back as its text. When
  // nothing matches, the result is the empty string.
  keys.forEach { key ->
    val value = optString(key).trim()
    if (value.isNotEmpty() && value != "null") return value
  }
  return ""
}

private fun JSONObject.bibleNumber(vararg keys: String): Int {
  // The first present, non-null key whose value reads as an int of at least 0 is returned. A value
  // that can't be read as an int falls back to -1 and is skipped. A stored 0 ends the search at
  // once, so {"chapter":0,"chapterNumber":5} yields 0. Callers treat the final 0 as "not found".
  keys.forEach { key ->
    if (has(key) && !isNull(key)) {
      val value = optInt(key, -1)
      if (value >= 0) return value
    }
  }
  return 0
}

/**
 * Entries that are not objects, such as strings or numbers, are dropped. The returned list can
 * therefore be shorter than the array, and its indexes count only the objects.
 */
private fun JSONArray.bibleObjects(): List<JSONObject> =
  (0 until length()).mapNotNull { index -> optJSONObject(index) }

/**
 * A book is kept only when three checks pass. Its uppercased code must match an optional leading
 * 1–3 and then 2–3 letters, so "gen" becomes "GEN" and "1CO" passes, but "SONG" fails. Its name
 * must be non-blank, and its chapter count must be 1–150. Any other entry is silently dropped, so
 * a bad entry shrinks the catalog rather than failing the load.
 */
private fun parseBibleBooks(data: JSONObject): List<BibleBook> {
  val array = data.bibleArray("books", "items", "results", "data") ?: return emptyList()
  return array.bibleObjects().mapIndexedNotNull { index, item ->
    val code = item.bibleText("code", "book_code", "bookCode", "osis", "osis_code", "id").uppercase()
    val name = item.bibleText("name", "displayName", "display_name", "title", "bookName")
    val chapters = item.bibleNumber("chapters", "chapterCount", "chapter_count", "totalChapters")
    // An unrecognized testament falls back to position among the parsed objects: index 38 becomes
    // "OT" and index 39 becomes "NT". The sheet's book grid filters on exactly these two values.
    val testament = item.bibleText("testament", "testamentCode", "testament_code").uppercase().let { raw ->
      when (raw) {
        "OT", "AT", "ANTIGUO", "OLD", "OLD_TESTAMENT" -> "OT"
        "NT", "NUEVO", "NEW", "NEW_TESTAMENT" -> "NT"
        else -> if (index >= 39) "NT" else "OT"
      }
    }
    if (code.matches(Regex("[1-3]?[A-Z]{2,3}")) && name.isNotBlank() && chapters in 1..150) {
      BibleBook(code = code, name = name, chapters = chapters, testament = testament)
    } else null
  }
}

/**
 * The verse fields are read from a nested "verse" object when one exists, otherwise from the item
 * itself. Each field then falls back to the outer item, and then to the defaults passed in by the
 * caller.
 */
private fun parseBibleVerse(
  item: JSONObject,
  defaultBook: BibleBook?,
  defaultChapter: Int,
): BibleVerse? {
  val verse = item.optJSONObject("verse") ?: item
  val nestedBook = item.optJSONObject("book") ?: verse.optJSONObject("book")
  val rawCode = verse.bibleText("book_code", "bookCode", "book", "osis", "code")
    .ifEmpty { item.bibleText("book_code", "bookCode", "osis", "code") }
  // The raw code is accepted only when it looks like a short code, in either case, so a full name
  // such as "Génesis" under "book" is passed over. The fallbacks are the nested book's code or
  // osis, then the default book's code, then "". The nested code is not pattern-checked here; the
  // final check below rejects a bad one.
  val code = rawCode.takeIf { it.matches(Regex("[1-3]?[A-Za-z]{2,3}")) }?.uppercase()
    ?: nestedBook?.bibleText("code", "osis")?.uppercase()?.takeIf { it.isNotEmpty() }
    ?: defaultBook?.code
    ?: ""
  // The name comes from the verse, then the item. If a nested book is present, its name or title
  // is used next. Otherwise it falls back to the default book's name, and finally to the code
  // itself.
  val name = verse.bibleText("book_name", "bookName")
    .ifEmpty { item.bibleText("book_name", "bookName") }
    .ifEmpty { nestedBook?.bibleText("name", "title") ?: defaultBook?.name ?: code }
  // A chapter of 0 or a missing chapter falls through to the item and then to defaultChapter.
  // Callers that pass 0 therefore require every verse to carry its own chapter.
  val chapter = verse.bibleNumber("chapter", "chapterNumber", "chapter_number")
    .takeIf { it > 0 }
    ?: item.bibleNumber("chapter", "chapter_number").takeIf { it > 0 }
    ?: defaultChapter
  val number = verse.bibleNumber("verse", "number", "verseNumber", "verse_number")
    .takeIf { it > 0 }
    ?: item.bibleNumber("verse", "number", "verse_number")
  val text = verse.bibleText("text", "content", "verseText", "verse_text")
    .ifEmpty { item.bibleText("text", "content", "verseText", "verse_text") }
  // This is the single validity gate. A verse needs an uppercase short code, a positive chapter, a
  // positive verse number and non-empty text. For example, a search hit without a chapter, parsed
  // with defaultChapter 0, is dropped here.
  if (!code.matches(Regex("[1-3]?[A-Z]{2,3}")) || chapter <= 0 || number <= 0 || text.isEmpty()) return null
  return BibleVerse(code, name, chapter, number, text)
}

/**
 * Both book and chapter act as defaults for every item. The reader passes the open book and
 * chapter. Search, favorites and the daily verse pass null and 0, so each item must name its own
 * book and chapter.
 */
private fun parseBibleVerses(
  data: JSONObject,
  book: BibleBook?,
  chapter: Int,
  catalog: List<BibleBook> = emptyList(),
): List<BibleVerse> {
  val array = data.bibleArray("verses", "results", "items", "data", "matches", "favorites") ?: return emptyList()
  return array.bibleObjects().mapNotNull { item ->
    val responseBookName = item.bibleText("book_name", "bookName")
      .ifEmpty { item.optJSONObject("verse")?.bibleText("book_name", "bookName").orEmpty() }
    // With no fixed book, the item's book name is matched against the catalog by normalized name.
    // This lets "Éxodo" and "exodo" resolve to the same catalog entry and its code.
    val fallbackBook = book ?: catalog.firstOrNull { candidate ->
      normalizeBibleName(candidate.name) == normalizeBibleName(responseBookName)
    }
    parseBibleVerse(item, fallbackBook, chapter)
  }
}

/**
 * The name is lowercased and trimmed, then decomposed with NFD so that accents become separate
 * combining marks, which the first replace strips. Inner whitespace runs collapse to one space.
 * For example, " San  Juán " becomes "san juan".
 */
private fun normalizeBibleName(value: String): String =
  Normalizer.normalize(value.lowercase().trim(), Normalizer.Form.NFD)
    .replace(Regex("\\p{M}+"), "")
    .replace(Regex("\\s+"), " ")

// Draws one verse with its reference, text, selection mark and action buttons.
@Composable
internal fun BibleVerseCard(
    verse: BibleVerse,
    favorite: Boolean,
    isDaily: Boolean = false,
    isSelected: Boolean = false,
    onClick: (() -> Unit)? = null,
    onPlay: () -> Unit,
    onFavorite: () -> Unit,
    onShare: () -> Unit
) {
    // The background is chosen by priority: the daily card is transparent, so its cover and
    // gradient show through, even when it is also selected. A selected card uses primaryContainer,
    // and any other card uses a translucent surfaceVariant.
    val palette = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(17.dp)
    val cardBackground = when {
        isDaily -> Color.Transparent
        isSelected -> palette.primaryContainer
        else -> palette.surfaceVariant.copy(alpha = 0.56f)
    }
    // The clip sits on the outer Box, so the cover, the gradient and the content column all share
    // the same rounded corners.
    Box(modifier = Modifier.fillMaxWidth().clip(shape)) {
        if (isDaily) {
            // Both background layers use matchParentSize. They take the size the Column measures,
            // so the card's height is set by the verse text alone.
            MinutoLiveCover(modifier = Modifier.matchParentSize(), image = R.drawable.minuto_oracion_escena)
            Box(
                modifier = Modifier.matchParentSize().background(
                    Brush.horizontalGradient(
                        colors = listOf(Color(0xE807192D), Color(0xA7082D4B))
                    )
                )
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardBackground)
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 15.dp, vertical = if (isDaily) 16.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    verse.reference,
                    modifier = Modifier.weight(1f),
                    color = if (isDaily) Color(0xFFC7E3FF) else palette.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                if (isSelected) {
                    Icon(
                        Icons.Filled.CheckCircle,
                        "Versículo seleccionado",
                        Modifier.size(16.dp),
                        tint = palette.primary
                    )
                }
            }
            Text(
                verse.text,
                color = if (isDaily) Color.White else palette.onSurface,
                fontSize = 16.sp,
                lineHeight = 25.sp
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // On the daily card, text and icons switch to white or light tints to stay
                // readable over the dark gradient. Other cards follow the theme's colors.
                val actionTint = if (isDaily) Color.White else palette.primary
                // The card performs no action itself. Play, favorite and share only invoke the
                // caller's callbacks.
                IconButton(onPlay, modifier = Modifier.size(38.dp)) {
                    Icon(
                        Icons.Filled.VolumeUp,
                        "Escuchar ${verse.reference}",
                        Modifier.size(20.dp),
                        tint = actionTint
                    )
                }
                IconButton(onFavorite, modifier = Modifier.size(38.dp)) {
                    Icon(
                        if (favorite) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                        if (favorite) "Quitar de favoritos" else "Guardar favorito",
                        Modifier.size(20.dp),
                        tint = actionTint
                    )
                }
                IconButton(onShare, modifier = Modifier.size(38.dp)) {
                    Icon(
                        Icons.Filled.Share,
                        "Compartir ${verse.reference}",
                        Modifier.size(20.dp),
                        tint = actionTint
                    )
                }
                // The chevron is only a visual hint, not a button. Taps reach the Column's
                // clickable modifier.
                if (onClick != null) {
                    Icon(
                        Icons.Filled.ChevronRight,
                        "Leer en contexto",
                        Modifier.size(19.dp),
                        tint = actionTint
                    )
                }
            }
        }
    }
}

/**
 * The read and write helpers below are thin wrappers over state holders. A read inside a coroutine
 * sees the value at the moment of the call. A read during composition subscribes that scope to
 * later changes.
 */
private fun readBooks(state: MutableState<List<BibleBook>>): List<BibleBook> = state.value

internal fun readVerse(state: MutableState<BibleVerse>): BibleVerse = state.value

internal fun readFavorites(state: MutableState<List<BibleVerse>>): List<BibleVerse> = state.value

internal fun readVerses(state: MutableState<List<BibleVerse>>): List<BibleVerse> = state.value

internal fun readResults(state: MutableState<List<BibleVerse>>): List<BibleVerse> = state.value

internal fun readBook(state: MutableState<BibleBook>): BibleBook = state.value

fun readSelectedChapter(state: MutableIntState): Int = state.intValue

fun readVerseNumber(state: MutableIntState): Int = state.intValue

internal fun readView(state: MutableState<BibleView>): BibleView = state.value

fun readQuery(state: MutableState<String>): String = state.value

fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readError(state: MutableState<String?>): String? = state.value

fun readMessage(state: MutableState<String?>): String? = state.value

private fun readStep(state: MutableState<BibleStep?>): BibleStep? = state.value

private fun readSearch(state: MutableState<String>): String = state.value

internal fun readSelectedBook(state: MutableState<BibleBook?>): BibleBook? = state.value

fun readSelectedVerse(state: MutableIntState): Int = state.intValue

internal fun readChapterVerses(state: MutableState<List<BibleVerse>>): List<BibleVerse> = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTitle(state: MutableState<String>): String = state.value

private fun readReady(state: MutableState<Boolean>): Boolean = state.value

private fun writeReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The text is read aloud only after the TextToSpeech init callback has set ready to true. Before
 * then, the user gets a message and nothing is queued.
 */
fun speak(
    speech: TextToSpeech,
    preferences: MinutoUserPreferences,
    ready: MutableState<Boolean>,
    message: MutableState<String?>,
    text: String
) {
    if (!readReady(ready)) {
        setMessage(message, "El lector de voz todavía no está disponible.")
        return
    }
    // For example, a 5000-character text becomes pieces of 2300, 2300 and 400 characters. The
    // utterance ids combine nanoTime with the index, so each piece gets its own id.
    try {
        // The user's voice preference is applied and current speech is stopped before the new text
        // is queued.
        MinutoVoiceProfiles.apply(speech, preferences.voice)
        speech.stop()
        // Queue the text in pieces of at most 2300 characters; the first piece replaces anything already queued.
        text.chunked(2300).forEachIndexed { index, chunk ->
            speech.speak(chunk, if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "biblia_${System.nanoTime()}_$index")
        }
    } catch (exception: Exception) {
        // Any failure while setting the voice or queueing text becomes a user message. Nothing is
        // rethrown to the caller.
        setMessage(message, "Revisa las voces de Android para utilizar la lectura.")
    }
}

/**
 * Shares the reference, a fixed version label and the verse text as one plain-text message through
 * the system chooser.
 */
internal fun share(context: Context, verse: BibleVerse) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "${verse.reference} (RV1909)\n${verse.text}")
    }
    context.startActivity(Intent.createChooser(intent, "Compartir versículo"))
}

/**
 * Launches a request and returns at once. The favorites are parsed with no book and chapter 0, so
 * each entry must carry its own chapter and verse, and its book is resolved through the catalog in
 * books. On failure, only error is set and the current list is kept.
 */
internal fun refreshFavorites(
    scope: CoroutineScope,
    api: MinutoApi,
    books: MutableState<List<BibleBook>>,
    favorites: MutableState<List<BibleVerse>>,
    error: MutableState<String?>
) {
    scope.launch {
        try {
            val data = api.bibleFavorites()
            setFavorites(favorites, parseBibleVerses(data, null, 0, readBooks(books)))
        } catch (exception: Exception) {
            setError(error, "No se pudieron consultar tus favoritos: ${exception.message ?: "sin conexión"}")
        }
    }
}

/**
 * Membership is decided by verse key against the local list at the time the coroutine runs. The
 * server call comes first, and the local list changes only if that call returns without throwing.
 */
internal fun toggleFavorite(
    scope: CoroutineScope,
    api: MinutoApi,
    error: MutableState<String?>,
    favorites: MutableState<List<BibleVerse>>,
    message: MutableState<String?>,
    books: MutableState<List<BibleBook>>,
    verse: BibleVerse
) {
    scope.launch {
        setError(error, null)
        try {
            val current = readFavorites(favorites).any { it.key == verse.key }
            if (current) api.bibleRemove(verse.book, verse.chapter, verse.verse)
            else api.bibleSave(verse.book, verse.chapter, verse.verse)
            // The local list is patched right away so the bookmark icon flips. The refresh
            // launched next then replaces the list with the server's copy.
            setFavorites(favorites, if (current) readFavorites(favorites).filterNot { it.key == verse.key } else readFavorites(favorites) + verse)
            setMessage(message, if (current) "Quitado de tus favoritos." else "Guardado en tus favoritos.")
            // This launches a second coroutine. Its own failure sets a separate error and does not
            // undo the change already made.
            refreshFavorites(scope, api, books, favorites, error)
        } catch (exception: Exception) {
            setError(error, "No se pudo guardar el cambio: ${exception.message ?: "sin conexión"}")
        }
    }
}

internal fun matchingBook(books: MutableState<List<BibleBook>>, verse: BibleVerse): BibleBook =
    readBooks(books).firstOrNull { it.code == verse.book } ?: BibleBook(verse.book, verse.bookName, verse.chapter.coerceAtLeast(1), "OT")

// Opens the verse's chapter in the reader, focused on the verse; the book comes from the catalog.
internal fun openVerseSheet(verse: BibleVerse, books: MutableState<List<BibleBook>>, scope: CoroutineScope, api: MinutoApi, loading: MutableState<Boolean>, error: MutableState<String?>, selectedBook: MutableState<BibleBook?>, selectedChapter: MutableIntState, chapterVerses: MutableState<List<BibleVerse>>, focusVerse: MutableIntState, view: MutableState<BibleView>, sheetStep: MutableState<BibleStep?>) =
    openChapter(scope, api, loading, error, selectedBook, selectedChapter, chapterVerses, focusVerse, view, sheetStep, matchingBook(books, verse), verse.chapter, verse.verse)

/**
 * Writes every piece of reader state in one step, after a chapter has loaded. It also clears the
 * sheet step, which closes the bottom sheet, and clears any earlier error.
 */
internal fun showReader(
    currentBook: MutableState<BibleBook?>,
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
    setBook(currentBook, book)
    setChapter(currentChapter, chapter)
    setVerses(verses, loadedVerses)
    setVerseNumber(currentVerse, selectedVerse)
    setView(view, BibleView.READER)
    setStep(step, null)
    setError(error, null)
}

/**
 * verse is the number to scroll to once the chapter opens; 0 means no focus, and the scroll effect
 * then stays idle.
 */
internal fun openChapter(
    scope: CoroutineScope,
    api: MinutoApi,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedBook: MutableState<BibleBook?>,
    selectedChapter: MutableIntState,
    chapterVerses: MutableState<List<BibleVerse>>,
    focusVerse: MutableIntState,
    view: MutableState<BibleView>,
    sheetStep: MutableState<BibleStep?>,
    book: BibleBook,
    chapter: Int,
    verse: Int = 0
) {
    // A chapter outside 1..chapters returns silently, with no request and no error. For a
    // 50-chapter book, both 0 and 51 do nothing.
    if (chapter !in 1..book.chapters) return
    scope.launch {
        loading.value = true
        error.value = null
        try {
            val payload = api.bibleChapter(book.code, chapter)
            val verses = parseBibleVerses(payload, book, chapter)
            // An empty parse is treated as a failure, so the reader is never switched to an empty
            // chapter. The message reaches the user through the catch below.
            if (verses.isEmpty()) throw IllegalStateException("El servidor no devolvió el capítulo.")
            showReader(
                selectedBook,
                selectedChapter,
                chapterVerses,
                focusVerse,
                view,
                sheetStep,
                error,
                book,
                chapter,
                verses,
                verse
            )
        } catch (e: Exception) {
            // On failure, the reader keeps its previous book and verses; only the error line
            // changes.
            error.value = "No fue posible abrir ${book.name} $chapter: ${e.message ?: "error de red"}"
        } finally {
            // The finally block resets loading after both success and failure.
            loading.value = false
        }
    }
}

/**
 * Setting the step to BOOKS is what makes NativeBibleScreen compose the bottom sheet. The sheet is
 * shown whenever the step is non-null. The earlier book and verse choices are cleared so the sheet
 * starts fresh.
 */
internal fun chooseTestament(
    testament: MutableState<String>,
    selectedBook: MutableState<BibleBook?>,
    verses: MutableState<List<BibleVerse>>,
    sheetError: MutableState<String?>,
    sheetStep: MutableState<BibleStep?>,
    value: String
) {
    testament.value = value
    selectedBook.value = null
    verses.value = emptyList()
    sheetError.value = null
    sheetStep.value = BibleStep.BOOKS
}

/**
 * All sheet state is written synchronously before the request starts. The sheet therefore switches
 * to VERSES with an empty grid and the progress bar on the same frame as the tap.
 */
internal fun chooseChapter(
    scope: CoroutineScope,
    sheetBook: MutableState<BibleBook?>,
    sheetChapter: MutableIntState,
    sheetStep: MutableState<BibleStep?>,
    sheetLoading: MutableState<Boolean>,
    sheetError: MutableState<String?>,
    sheetVerses: MutableState<List<BibleVerse>>,
    api: MinutoApi,
    book: BibleBook,
    chapter: Int
) {
    sheetBook.value = book
    sheetChapter.intValue = chapter
    sheetStep.value = BibleStep.VERSES
    sheetLoading.value = true
    sheetError.value = null
    sheetVerses.value = emptyList()
    scope.launch {
        // Results are applied only while the sheet still shows this book and chapter.
        try {
            val payload = api.bibleChapter(book.code, chapter)
            val verses = parseBibleVerses(payload, book, chapter)
            if (verses.isEmpty()) throw IllegalStateException("No hay versículos disponibles.")
            // Guard example: the user taps chapter 3, goes back and taps chapter 4. The chapter 3
            // response then finds sheetChapter set to 4 and is discarded. If the same chapter is
            // picked twice, both responses pass, and the later one wins.
            if (sheetStep.value == BibleStep.VERSES &&
                sheetBook.value?.code == book.code &&
                sheetChapter.intValue == chapter
            ) sheetVerses.value = verses
        } catch (e: Exception) {
            if (sheetStep.value == BibleStep.VERSES &&
                sheetBook.value?.code == book.code &&
                sheetChapter.intValue == chapter
            ) {
                sheetError.value = "No se cargaron los versículos: ${e.message ?: "error de red"}"
            }
        } finally {
            // The loading flag is cleared only by the request that still matches the sheet, so a
            // stale request can't hide the progress bar of the current one.
            if (sheetStep.value == BibleStep.VERSES &&
                sheetBook.value?.code == book.code &&
                sheetChapter.intValue == chapter
            ) sheetLoading.value = false
        }
    }
}

/**
 * A query that parses as a reference to a known book and a valid chapter opens that chapter. Any
 * other query runs a full-text search whose hits fill the results view.
 */
internal fun searchBible(scope: CoroutineScope, query: MutableState<String>, error: MutableState<String?>, books: MutableState<List<BibleBook>>, api: MinutoApi, loading: MutableState<Boolean>, selectedBook: MutableState<BibleBook?>, chapterNumber: MutableIntState, chapterVerses: MutableState<List<BibleVerse>>, verseNumber: MutableIntState, view: MutableState<BibleView>, step: MutableState<BibleStep?>, searchResults: MutableState<List<BibleVerse>>) {
    val q = readQuery(query).trim()
    // After trimming, a query shorter than 2 or longer than 80 characters is refused with this one
    // message, and no request is made.
    if (q.length !in 2..80) {
        setError(error, "Escribe al menos dos caracteres para buscar.")
        return
    }
    setError(error, null)

    // A reference such as "<book> <chapter>[:<verse>]" opens the chapter directly.
    val reference = Regex("^(.+?)\\s+(\\d{1,3})(?::(\\d{1,3}))?$").matchEntire(q)
    // The lazy book group combined with the end anchor gives the last number to the chapter. "1
    // Juan 3:16" yields "1 Juan", 3 and 16. "Juan 3 16" backtracks to the book "Juan 3" with
    // chapter 16, and "Salmos 23" yields verse 0.
    if (reference != null) {
        val referenceBook = normalizeBibleName(reference.groupValues[1])
        // The query's book part is normalized and compared both with each normalized catalog name
        // and with the lowercased code. So "génesis 1" matches by name, and "jhn 3" matches a book
        // whose code is "JHN".
        val book = readBooks(books).find { normalizeBibleName(it.name) == referenceBook || it.code.lowercase() == referenceBook }
        val chapter = reference.groupValues[2].toIntOrNull() ?: 0
        val verse = reference.groupValues[3].toIntOrNull() ?: 0
        // If the book is unknown or the chapter is out of range, the whole query falls through to
        // a text search. For example, "Juan 99" searches for "Juan 99".
        if (book != null && chapter in 1..book.chapters) {
            openChapter(scope, api, loading, error, selectedBook, chapterNumber, chapterVerses, verseNumber, view, step, book, chapter, verse)
            return
        }
    }

    scope.launch {
        setLoading(loading, true)
        // The view switches to RESULTS before the request finishes, so the previous results stay
        // visible until they are replaced. After a failure, they remain in place.
        setView(view, BibleView.RESULTS)
        try {
            val results = parseBibleVerses(api.bibleSearch(q), null, 0, readBooks(books))
            setSearchResults(searchResults, results)
        } catch (e: Exception) {
            setError(error, "No se completó la búsqueda: ${e.message ?: "error de red"}")
        } finally {
            setLoading(loading, false)
        }
    }
}

/**
 * Fills the main list. It starts with six fixed items under stable keys, then adds one header and
 * the verse items for the current view. In the reader, the first verse is therefore list item 7,
 * an offset the scroll effect in NativeBibleScreen depends on.
 */
private fun LazyListScope.bibleLazyColumnContent(
    scheme: ColorScheme,
    scope: CoroutineScope,
    api: MinutoApi,
    speech: TextToSpeech,
    preferences: MinutoUserPreferences,
    context: Context,
    daily: MutableState<BibleVerse?>,
    favoriteVerses: MutableState<List<BibleVerse>>,
    books: MutableState<List<BibleBook>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedBook: MutableState<BibleBook?>,
    chapterNumber: MutableIntState,
    chapterVerses: MutableState<List<BibleVerse>>,
    verseNumber: MutableIntState,
    view: MutableState<BibleView>,
    step: MutableState<BibleStep?>,
    ttsReady: MutableState<Boolean>,
    message: MutableState<String?>,
    searchQuery: MutableState<String>,
    searchResults: MutableState<List<BibleVerse>>,
    testament: MutableState<String>,
    sheetBook: MutableState<BibleBook?>,
    sheetVerses: MutableState<List<BibleVerse>>,
    sheetError: MutableState<String?>,
) {
    item(key = "bible_heading") { bibleHeadingSection(scheme) }
    item(key = "bible_daily") {
        with(NativeBibleDailyVerseItem(
            scheme, scope, api, speech, preferences, context, daily, favoriteVerses, books,
            loading, error, selectedBook, chapterNumber, chapterVerses, verseNumber, view,
            step, ttsReady, message
        )) { Content() }
    }
    item(key = "bible_search") {
        SearchFieldItem(
            scope, api, searchQuery, error, books, loading, selectedBook, chapterNumber,
            chapterVerses, verseNumber, view, step, searchResults
        )(this)
    }
    item(key = "bible_testaments") {
        TestamentButtonsItem(
            testament, sheetBook, sheetVerses, sheetError, step
        )(this)
    }
    item(key = "bible_favorites_access") {
        bibleFavoritesAccessSection(
            scope, api, view, books, favoriteVerses, error
        )
    }
    item(key = "bible_status") {
        bibleStatusSection(scheme, loading, error, message)
    }

    // All three views use the header key "bible_reader_header", which keeps the item count above
    // the verses the same. The verse keys carry "chapter_", "search_" or "fav_" prefixes, so the
    // same verse gets a different key in each view.
    when (readView(view)) {
        BibleView.READER -> {
            item(key = "bible_reader_header") {
                NativeBibleScreenBookRow(
                    scheme, selectedBook, scope, api, speech, preferences, chapterNumber, loading,
                    error, chapterVerses, verseNumber, view, step, ttsReady, message
                )
            }
            val verses = readChapterVerses(chapterVerses)
            items(verses.size, key = NativeBibleVerseKey({ "chapter_" + (it as BibleVerse).key }, verses), contentType = NativeBibleVerseContentType(NativeBibleNoContentType, verses)) { index ->
                NativeBibleFavoriteVerseItem(
                    verses, speech, preferences, scope, api, context, favoriteVerses,
                    verseNumber, ttsReady, message, error, books
                )(this, index)
            }
        }
        BibleView.RESULTS -> {
            item(key = "bible_reader_header") {
                resultsHeader(scheme, searchResults)
            }
            val verses = readResults(searchResults)
            items(verses.size, key = NativeBibleVerseKeyAlt({ "search_" + (it as BibleVerse).key }, verses), contentType = NativeBibleVerseContentTypeAlt(NativeBibleNoKey, verses)) { index ->
                NativeBibleSearchResultItem(
                    verses, scope, api, speech, preferences, context, favoriteVerses,
                    books, loading, error, selectedBook, chapterNumber, chapterVerses,
                    verseNumber, view, step, ttsReady, message
                ).content(this, index)
            }
        }
        BibleView.FAVORITES -> {
            item(key = "bible_reader_header") {
                favoritesHeader(scheme, favoriteVerses)
            }
            val verses = readFavorites(favoriteVerses)
            items(verses.size, key = { index -> "fav_" + verses[index].key }) { index ->
                NativeBibleVerseItem(
                    verses, scope, api, speech, preferences, context, books, loading,
                    error, selectedBook, chapterNumber, chapterVerses, verseNumber, view,
                    step, ttsReady, message, favoriteVerses
                )(this, index)
            }
        }
    }
}

// The page title; the list has no top padding of its own, so the title brings it.
@Composable
private fun bibleHeadingSection(scheme: ColorScheme) {
    Text("Biblia", color = scheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp))
}

// Switches between the reader and the saved favorites; opening the favorites reloads them.
@Composable
private fun bibleFavoritesAccessSection(scope: CoroutineScope, api: MinutoApi, view: MutableState<BibleView>, books: MutableState<List<BibleBook>>, favorites: MutableState<List<BibleVerse>>, error: MutableState<String?>) {
    // Tapping the button while favorites are showing always returns to the reader, even if results
    // were shown before.
    OutlinedButton(
        onClick = {
            if (readView(view) == BibleView.FAVORITES) setView(view, BibleView.READER)
            else { setView(view, BibleView.FAVORITES); refreshFavorites(scope, api, books, favorites, error) }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { FavoritesToggleContent(view, favorites)(this) }
}

// Status line: progress while a request runs, then the last error and the passing notice.
@Composable
private fun bibleStatusSection(scheme: ColorScheme, loading: MutableState<Boolean>, error: MutableState<String?>, message: MutableState<String?>) {
    // The message line disappears by itself a few seconds later, cleared by an effect in
    // NativeBibleScreen. The error stays until a helper sets or clears it.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (readLoading(loading)) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        readError(error)?.let { Text(it, color = scheme.error, fontSize = 12.sp) }
        readMessage(message)?.let { Text(it, color = scheme.primary, fontSize = 12.sp) }
    }
}

@Composable
private fun resultsHeader(scheme: ColorScheme, results: MutableState<List<BibleVerse>>) {
    // The count is read during composition, so the header updates as soon as the search writes new
    // results.
    Text("Resultados (${readResults(results).size})", color = scheme.onBackground, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun favoritesHeader(scheme: ColorScheme, favorites: MutableState<List<BibleVerse>>) {
    // The count reflects the local list, which toggleFavorite patches before the server refresh
    // arrives.
    Text("Mis favoritos (${readFavorites(favorites).size})", color = scheme.onBackground, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}

/**
 * These setters are plain writes with no range or null checks. For example, setChapter accepts any
 * int, and validation lives in callers such as openChapter.
 */
private fun setBooks(s: MutableState<List<BibleBook>>, v: List<BibleBook>) { s.value = v }
private fun setVerse(s: MutableState<BibleVerse>, v: BibleVerse) { s.value = v }
private fun setFavorites(s: MutableState<List<BibleVerse>>, v: List<BibleVerse>) { s.value = v }
private fun setChapterVerses(s: MutableState<List<BibleVerse>>, v: List<BibleVerse>) { s.value = v }
private fun setSearchResults(s: MutableState<List<BibleVerse>>, v: List<BibleVerse>) { s.value = v }
private fun setSelectedBook(s: MutableState<BibleBook?>, v: BibleBook?) { s.value = v }
private fun setChapter(s: MutableIntState, v: Int) { s.intValue = v }
fun setVerseNumber(s: MutableIntState, v: Int) { s.intValue = v }
internal fun setView(s: MutableState<BibleView>, v: BibleView) { s.value = v }
fun setQuery(s: MutableState<String>, v: String) { s.value = v }
private fun setError(s: MutableState<String?>, v: String?) { s.value = v }
private fun setStatus(s: MutableState<String?>, v: String?) { s.value = v }
internal fun setStep(s: MutableState<BibleStep?>, v: BibleStep?) { s.value = v }
private fun setSearchQuery(s: MutableState<String>, v: String) { s.value = v }
internal fun setBook(s: MutableState<BibleBook?>, v: BibleBook?) { s.value = v }
private fun setVerseIndex(s: MutableIntState, v: Int) { s.intValue = v }
private fun setVerses(s: MutableState<List<BibleVerse>>, v: List<BibleVerse>) { s.value = v }
private fun setTitle(s: MutableState<String?>, v: String?) { s.value = v }
private fun setMessage(s: MutableState<String?>, v: String?) { s.value = v }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeBibleScreen(api: MinutoApi) {
    // This scope is tied to the screen's composition. Coroutines launched through it by the
    // helpers are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val c = MaterialTheme.colorScheme
    val prefs = LocalMinutoUserPreferences.current
    // This value is read during composition. The effect keyed on it below runs again whenever it
    // changes.
    val liveDaily = MinutoLiveFeed.daily
    val readerListState = rememberLazyListState()

    // The helpers and item classes take the state holders; the body reads them as plain vars.
    val booksState = remember { mutableStateOf(emptyList<BibleBook>()) }
    var books by booksState
    val dailyState = remember { mutableStateOf<BibleVerse?>(null) }
    var daily by dailyState
    val favorites = remember { mutableStateOf(emptyList<BibleVerse>()) }
    val chapterVersesState = remember { mutableStateOf(emptyList<BibleVerse>()) }
    val chapterVerses by chapterVersesState
    val results = remember { mutableStateOf(emptyList<BibleVerse>()) }
    val selectedBookState = remember { mutableStateOf<BibleBook?>(null) }
    val selectedBook by selectedBookState
    // Chapter starts at 1 and focus starts at 0, meaning no verse to scroll to.
    val selectedChapterState = remember { mutableIntStateOf(1) }
    val selectedChapter by selectedChapterState
    val focusVerseState = remember { mutableIntStateOf(0) }
    val focusVerse by focusVerseState
    // The reader view starts with no book, so until a chapter opens it shows only its header and
    // no verses.
    val viewState = remember { mutableStateOf(BibleView.READER) }
    val view by viewState
    val search = remember { mutableStateOf("") }
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val followMessageState = remember { mutableStateOf<String?>(null) }
    var followMessage by followMessageState

    // The sheet keeps its own book, chapter, verses, loading flag and error, apart from the
    // reader's. Browsing in the sheet therefore leaves the open chapter untouched. A null step
    // means the sheet is hidden.
    val sheetStepState = remember { mutableStateOf<BibleStep?>(null) }
    var sheetStep by sheetStepState
    val sheetTestamentState = remember { mutableStateOf("OT") }
    val sheetTestament by sheetTestamentState
    val sheetBookState = remember { mutableStateOf<BibleBook?>(null) }
    val sheetBook by sheetBookState
    val sheetChapterState = remember { mutableIntStateOf(1) }
    val sheetChapter by sheetChapterState
    val sheetVersesState = remember { mutableStateOf(emptyList<BibleVerse>()) }
    val sheetVerses by sheetVersesState
    val sheetLoadingState = remember { mutableStateOf(false) }
    val sheetLoading by sheetLoadingState
    val sheetErrorState = remember { mutableStateOf<String?>(null) }
    var sheetError by sheetErrorState

    // Lectura en voz.
    val speechReadyState = remember { mutableStateOf(false) }
    var speechReady by speechReadyState
    // The engine is created once per composition. Its init callback is the only place shown that
    // sets the ready flag that speak checks.
    val tts = remember {
        TextToSpeech(context) { status -> speechReady = status == TextToSpeech.SUCCESS }
    }
    DisposableEffect(tts) { NativeBibleTtsDisposable(tts) }

    // The books load first, because favorites are matched against the catalog by book name. If
    // books failed to load, favorites without a code can't resolve their book.
    LaunchedEffect(Unit) {
        loading = true
        try {
            books = parseBibleBooks(api.bibleBooks())
            // An empty catalog also empties the sheet's book grid, which then shows its own "not
            // loaded" text.
            if (books.isEmpty()) {
                error = "No se pudo cargar la lista de libros desde la API."
            }
        } catch (e: Exception) {
            error = "No se cargaron los libros: ${e.message ?: "sin conexión"}"
        }

        // Any failure while loading the daily verse is swallowed, and daily simply stays as it
        // was.
        try {
            val raw = api.bibleDaily()
            // The daily verse is first read in list shape. If that yields nothing, the code tries
            // a single object under "daily", "verse" or "dailyVerse", or the response itself,
            // again with chapter 0, so the chapter must come from the payload.
            val verses = parseBibleVerses(raw, null, 0)
            var inferred = verses.firstOrNull()
            if (inferred == null) {
                val nested = raw.optJSONObject("daily")
                    ?: raw.optJSONObject("verse")
                    ?: raw.optJSONObject("dailyVerse")
                    ?: raw
                inferred = parseBibleVerse(nested, null, 0)
            }
            // El versículo en vivo tiene prioridad sobre el de la API.
            if (MinutoLiveFeed.daily == null) {
                daily = inferred
            }
        } catch (_: Exception) {
        }

        refreshFavorites(scope, api, booksState, favorites, errorState)
        // The loading flag drops as soon as the favorites request is launched, not when it
        // finishes. The progress bar does not cover the favorites load.
        loading = false
    }

    // Mientras haya versículo en vivo, reemplaza al diario.
    LaunchedEffect(liveDaily) {
        // A null live verse leaves daily unchanged. The last live verse stays shown instead of
        // reverting to the API verse.
        liveDaily?.let { verse ->
            daily = BibleVerse(
                verse.bookCode,
                verse.bookName,
                verse.chapter,
                verse.verse,
                verse.text,
            )
        }
    }

    // Lleva el lector al versículo enfocado.
    LaunchedEffect(view, selectedBook?.code, selectedChapter, focusVerse, chapterVerses) {
        // The effect runs again when the view, book, chapter, focus verse or verse list changes.
        // It scrolls only in the reader, with a positive focus, once verses are present.
        if (view == BibleView.READER && focusVerse > 0 && chapterVerses.isNotEmpty()) {
            val index = chapterVerses.indexOfFirst { it.verse == focusVerse }
            if (index >= 0) {
                // The offset 7 counts the items above the first verse: six fixed items plus the
                // reader header. For example, verse 16 at index 15 scrolls to item 22, offset by
                // 90 pixels. Adding or removing an item above the verses shifts this target.
                readerListState.animateScrollToItem(index + 7, 90)
            }
        }
    }

    // El aviso se oculta solo tras unos segundos.
    LaunchedEffect(followMessage) {
        // The effect is keyed on the message value, so a different message restarts the 3.2-second
        // timer. Setting the same text again is not a change under the default structural
        // equality, so the timer is not restarted.
        if (followMessage != null) {
            delay(3200L)
            followMessage = null
        }
    }

    // The effect above scrolls this list through readerListState, so both must share that one
    // state object.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(c.background),
        state = readerListState,
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        bibleLazyColumnContent(
            c, scope, api, tts, prefs, context, dailyState, favorites, booksState, loadingState,
            errorState, selectedBookState, selectedChapterState, chapterVersesState, focusVerseState,
            viewState, sheetStepState, speechReadyState, followMessageState, search, results,
            sheetTestamentState, sheetBookState, sheetVersesState, sheetErrorState
        )
    }

    // The sheet is composed only while a step is set. Its sheet state is created inside this
    // branch, so each opening starts fully expanded again. Dismissing the sheet clears the step.
    if (sheetStep != null) {
        ModalBottomSheet(
            onDismissRequest = { sheetStep = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = c.surface,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp)
                    .padding(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Back is hidden on the first step. From VERSES it goes to CHAPTERS, and from
                    // CHAPTERS to BOOKS. Each step back also clears the sheet error.
                    if (sheetStep != BibleStep.BOOKS) {
                        IconButton(onClick = {
                            sheetStep = if (sheetStep == BibleStep.VERSES) BibleStep.CHAPTERS else BibleStep.BOOKS
                            sheetError = null
                        }) {
                            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
                        }
                    }
                    Text(
                        text = when (sheetStep) {
                            BibleStep.BOOKS -> if (sheetTestament == "OT") "Antiguo Testamento" else "Nuevo Testamento"
                            BibleStep.CHAPTERS -> "${sheetBook?.name ?: "Libro"} · capítulos"
                            BibleStep.VERSES -> "${sheetBook?.name ?: "Libro"} ${sheetChapter} · versículos"
                            else -> "Biblia"
                        },
                        color = c.onSurface,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = { sheetStep = null }) {
                        Icon(Icons.Rounded.Close, contentDescription = "Cerrar")
                    }
                }

                sheetError?.let { msg ->
                    Text(
                        text = msg,
                        color = c.error,
                        fontSize = 12.sp,
                    )
                }

                when (sheetStep) {
                    BibleStep.BOOKS -> {
                        // Books are filtered on the "OT"/"NT" value set by parseBibleBooks. The
                        // grid is still composed when the filtered list is empty; it just has no
                        // items.
                        val list = books.filter { it.testament == sheetTestament }
                        if (list.isEmpty()) {
                            Text(
                                text = "No se cargaron los libros. Revisa la conexión.",
                            )
                        }
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(2),
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(385.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            items(list.size, key = BookGridKeyMapper({ (it as BibleBook).code }, list), contentType = BookGridContentTypeMapper(BookGridNullKey(), list)) { index ->
                                BookGridItem(list, sheetBookState, sheetStepState)(this, index)
                            }
                        }
                    }

                    BibleStep.CHAPTERS -> {
                        // Without a chosen book, the rest of the sheet body is skipped.
                        val book = sheetBook ?: return@Column
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(5),
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(350.dp),
                            verticalArrangement = Arrangement.spacedBy(7.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // One button is created per chapter. For example, a 50-chapter book
                            // gives 50 buttons in 10 rows of 5.
                            val chapters = (1..book.chapters).toList()
                            items(chapters.size, key = ChapterGridKeyMapper({ it }, chapters), contentType = ChapterGridContentTypeMapper(ChapterGridNullKey(), chapters)) { index ->
                                with(ChapterButtonItem(chapters, scope, api, book, sheetBookState, sheetChapterState, sheetStepState, sheetLoadingState, sheetErrorState, sheetVersesState)) { Content(index) }
                            }
                        }
                    }

                    BibleStep.VERSES -> {
                        // The progress bar and the grid are independent. After a failure, the bar
                        // is gone, the grid stays hidden and only the sheet error above explains
                        // why.
                        if (sheetLoading) {
                            LinearProgressIndicator(
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Text(
                                text = "Consultando los números de versículos…",
                                fontSize = 12.sp,
                            )
                        }
                        val book = sheetBook
                        // The buttons show the verse numbers from the loaded chapter, not a range
                        // from 1 to n, so any gaps in the server's numbering also appear in the
                        // grid.
                        if (book != null && sheetVerses.isNotEmpty()) {
                            Text(
                                text = "Selecciona el número para abrir el capítulo completo.",
                                color = c.onSurfaceVariant,
                                fontSize = 12.sp,
                            )
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(6),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(320.dp),
                                verticalArrangement = Arrangement.spacedBy(7.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                items(sheetVerses.size, key = ItemKeyProvider({ (it as BibleVerse).verse }, sheetVerses), contentType = ItemContentTypeProvider(NullItemKey, sheetVerses)) { index ->
                                    with(VerseButtonItem(sheetVerses, book, sheetChapterState, sheetVersesState, selectedBookState, selectedChapterState, chapterVersesState, focusVerseState, viewState, sheetStepState, errorState)) { Content(index) }
                                }
                            }
                        }
                    }
                    // sheetStep is a delegated property, so the null check above doesn't
                    // smart-cast it. The when over BibleStep? needs this branch to be exhaustive.
                    null -> {}
                }
            }
        }
    }
}
