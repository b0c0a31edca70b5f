/*
 * Renders a book's name at 12sp, limited to two lines with an ellipsis past that; the RowScope
 * receiver means it can only be called inside a Row.
 */
package com.elneria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.BookNameText(
    book: BibleBook
) {
    Text(
        text = book.name,
        fontSize = 12.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
    )
}
