/*
 * Bundles a book, a chapter number and the sheet's shared state into a () -> Unit. It can be
 * passed where a plain callback is expected, and each invocation selects that chapter.
 */
package com.elneria.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elneria.app.data.MinutoApi
import kotlinx.coroutines.CoroutineScope

internal class ChooseChapterAction(
    private val book: BibleBook,
    private val number: Int,
    private val scope: CoroutineScope,
    private val sheetBookState: MutableState<BibleBook?>,
    private val sheetChapterState: MutableIntState,
    private val sheetStepState: MutableState<BibleStep?>,
    private val sheetLoadingState: MutableState<Boolean>,
    private val sheetErrorState: MutableState<String?>,
    private val sheetVersesState: MutableState<List<BibleVerse>>,
    private val api: MinutoApi
) : () -> Unit {
    override fun invoke() {
        // The constructor's number becomes chapter here. Every other value passes through with
        // only its name shortened, for example sheetBookState as sheetBook.
        chooseChapter(
            scope = scope,
            sheetBook = sheetBookState,
            sheetChapter = sheetChapterState,
            sheetStep = sheetStepState,
            sheetLoading = sheetLoadingState,
            sheetError = sheetErrorState,
            sheetVerses = sheetVersesState,
            api = api,
            book = book,
            chapter = number
        )
    }
}
