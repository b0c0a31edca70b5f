package com.elneria.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elneria.app.data.MinutoApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    sheetStep: MutableState<BibleStep>,
    book: BibleBook,
    chapter: Int,
    verse: Int
) {
    // Out-of-range chapters are ignored silently: no request, no loading flag, no error message.
    if (chapter !in 1..book.chapters) return
    scope.launch {
        loading.value = true
        error.value = null
        try {
            val payload = api.bibleChapter(book.code, chapter)
            val verses = parseBibleVerses(payload, book, chapter)
            // An empty parse is treated as a failure so the reader never opens on a blank chapter
            // and the catch reports it.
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
            // Falls back to a generic network text when the exception carries no message.
            error.value = "No fue posible abrir ${book.name} $chapter: ${e.message ?: "error de red"}"
        } finally {
            // Runs on success and failure alike, so the loading flag never stays set.
            loading.value = false
        }
    }
}

private fun chooseTestament(
    testament: MutableState<String>,
    selectedBook: MutableState<BibleBook?>,
    verses: MutableState<List<BibleVerse>>,
    sheetError: MutableState<String?>,
    sheetStep: MutableState<BibleStep>,
    value: String
) {
    testament.value = value
    // Changing testament discards the previous book and its verses, since they may belong to the
    // other testament.
    selectedBook.value = null
    verses.value = emptyList()
    sheetError.value = null
    sheetStep.value = BibleStep.BOOKS
}

private fun chooseChapter(
    scope: CoroutineScope,
    sheetBook: MutableState<BibleBook?>,
    sheetChapter: MutableIntState,
    sheetStep: MutableState<BibleStep>,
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
    // Old verses are cleared up front so the previous chapter is not shown under the new heading
    // while loading.
    sheetVerses.value = emptyList()
    scope.launch {
        // Results are applied only while the sheet still shows this book and chapter.
        try {
            val payload = api.bibleChapter(book.code, chapter)
            val verses = parseBibleVerses(payload, book, chapter)
            if (verses.isEmpty()) throw IllegalStateException("No hay versículos disponibles.")
            // The user may have picked another step, book or chapter while this request ran; a
            // stale result must not overwrite the newer selection's verses.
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
            // Only the matching request clears the spinner, so a newer pending load keeps showing
            // as loading.
            if (sheetStep.value == BibleStep.VERSES &&
                sheetBook.value?.code == book.code &&
                sheetChapter.intValue == chapter
            ) sheetLoading.value = false
        }
    }
}
