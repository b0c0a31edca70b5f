/*
 * Renders one chapter of a book as a grid cell. Content reads the chapter number at the given
 * index and builds a click handler that passes the shared sheet state holders, the API and the
 * coroutine scope into ChooseChapterAction. The holders are passed by reference, so any write made
 * through them is seen by every composable reading the same holders.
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
import com.elneria.app.data.MinutoApi
import kotlinx.coroutines.CoroutineScope

// items { } content inside LazyVerticalGrid: one outlined button per chapter number.
internal class ChapterButtonItem(
    private val items: List<*>,
    private val coroutineScope: CoroutineScope,
    private val api: MinutoApi,
    private val book: BibleBook,
    private val sheetBook: MutableState<BibleBook?>,
    private val sheetChapter: MutableIntState,
    private val sheetStep: MutableState<BibleStep?>,
    private val sheetLoading: MutableState<Boolean>,
    private val sheetError: MutableState<String?>,
    private val sheetVerses: MutableState<List<BibleVerse>>,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // Items must be numeric: a non-Number element throws ClassCastException here, and a
        // fractional value is narrowed by toInt, so 3.0 becomes 3.
        val chapter = (items[index] as Number).toInt()
        OutlinedButton(
            onClick = remember(coroutineScope, api, book, chapter) {
                ChooseChapterAction(
                    book,
                    chapter,
                    coroutineScope,
                    sheetBook,
                    sheetChapter,
                    sheetStep,
                    sheetLoading,
                    sheetError,
                    sheetVerses,
                    api
                )
            },
            modifier = Modifier
                .fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            contentPadding = PaddingValues(2.dp)
        ) { ChapterNumberText(chapter)(this) }
    }
}
