/*
 * Turns a verse tapped in the chapter sheet into a plain callback that opens the reader. On invoke
 * it hands showReader the book, the verse number, the sheet's chapter and verses, and the reader's
 * state holders.
 */
package com.elneria.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ShowReaderAction(
    private val book: BibleBook,
    private val verse: BibleVerse,
    private val sheetChapterState: MutableIntState,
    private val sheetVersesState: MutableState<List<BibleVerse>>,
    private val selectedBookState: MutableState<BibleBook?>,
    private val selectedChapterState: MutableIntState,
    private val chapterVersesState: MutableState<List<BibleVerse>>,
    private val focusVerseState: MutableIntState,
    private val viewState: MutableState<BibleView>,
    private val sheetStepState: MutableState<BibleStep?>,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        showReader(
            currentBook = selectedBookState,
            currentChapter = selectedChapterState,
            verses = chapterVersesState,
            currentVerse = focusVerseState,
            view = viewState,
            step = sheetStepState,
            error = errorState,
            book = book,
            chapter = readSelectedChapter(sheetChapterState),
            loadedVerses = readVerses(sheetVersesState),
            selectedVerse = verse.verse
        )
    }
}
