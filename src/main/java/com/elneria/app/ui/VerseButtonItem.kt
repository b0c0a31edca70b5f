/*
 * Renders one verse of the chosen chapter as a grid cell. Its click hands the verse, its book, and
 * the sheet, reader and error state holders to ShowReaderAction. The holders are shared
 * references, so the reader view and the selection sheet both see whatever values are set through
 * them.
 */
package com.elneria.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// items { } content inside LazyVerticalGrid: one outlined button per verse.
internal class VerseButtonItem(
    private val items: List<*>,
    private val book: BibleBook,
    private val sheetChapter: MutableIntState,
    private val sheetVerses: MutableState<List<BibleVerse>>,
    private val selectedBook: MutableState<BibleBook?>,
    private val selectedChapter: MutableIntState,
    private val chapterVerses: MutableState<List<BibleVerse>>,
    private val focusVerse: MutableIntState,
    private val view: MutableState<BibleView>,
    private val sheetStep: MutableState<BibleStep?>,
    private val error: MutableState<String?>,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // Items must be BibleVerse instances; any other element throws ClassCastException when the
        // cell is composed.
        val verse = items[index] as BibleVerse
        OutlinedButton(
            onClick = remember(book, verse) {
                ShowReaderAction(
                    book,
                    verse,
                    sheetChapter,
                    sheetVerses,
                    selectedBook,
                    selectedChapter,
                    chapterVerses,
                    focusVerse,
                    view,
                    sheetStep,
                    error
                )
            },
            modifier = Modifier
                .fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            contentPadding = PaddingValues(2.dp)
        ) { VerseNumberText(verse)(this) }
    }
}
