package com.elneria.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Click handler that opens the reader on one verse of the chapter currently shown in the sheet.
 */
private class ShowReaderAction(
    private val book: BibleBook,
    private val verse: BibleVerse,
    private val sheetChapterState: MutableIntState,
    private val sheetVersesState: MutableState<List<BibleVerse>>,
    private val selectedBookState: MutableState<BibleBook?>,
    private val selectedChapterState: MutableIntState,
    private val chapterVersesState: MutableState<List<BibleVerse>>,
    private val focusVerseState: MutableIntState,
    private val viewState: MutableState<BibleView>,
    private val sheetStepState: MutableState<BibleStep>,
    private val errorState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Chapter and verse list are read from the sheet states when clicked, not when built, so
        // later sheet changes are seen.
        showReader(
            selectedBookState = selectedBookState,
            selectedChapterState = selectedChapterState,
            chapterVersesState = chapterVersesState,
            focusVerseState = focusVerseState,
            viewState = viewState,
            sheetStepState = sheetStepState,
            errorState = errorState,
            book = book,
            chapter = sheetChapterValue(sheetChapterState),
            verses = sheetVersesValue(sheetVersesState),
            verseNumber = verse.verse
        )
    }
}
