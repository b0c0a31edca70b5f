/*
 * Draws one book cell of a grid as a full-width outlined button with the book's name. Tapping it
 * runs an OpenBookChaptersAction built from that book and the two shared sheet states.
 */
package com.elneria.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BookGridItem(
    private val items: List<Any>,
    private val sheetBookState: MutableState<BibleBook?>,
    private val sheetStepState: MutableState<BibleStep?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws ClassCastException unless the item at index is a BibleBook, so items
        // must hold only books.
        val book = items[index] as BibleBook
        OutlinedButton(
            onClick = remember(book) {
                OpenBookChaptersAction(
                    book = book,
                    sheetBook = sheetBookState,
                    sheetStep = sheetStepState
                )
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(11.dp),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 7.dp),
            content = { BookNameText(book) }
        )
    }
}
