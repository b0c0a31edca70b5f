/*
 * Draws the content of a button that switches between reading and the favorites list: an icon, a 5
 * dp gap and a label, each chosen from the shared view state, which this class reads but never
 * writes.
 */
package com.elneria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FavoritesToggleContent(
    private val view: MutableState<BibleView>,
    private val favorites: MutableState<List<BibleVerse>>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Icon(
            if (view.value == BibleView.FAVORITES) Icons.Filled.ArrowBack else Icons.Default.BookmarkBorder,
            null,
            Modifier.size(19.dp)
        )
        Spacer(Modifier.width(5.dp))
        // Reading favorites.value here makes the label recompose whenever the list changes, so
        // three saved verses show "Mis favoritos (3)".
        Text(if (view.value == BibleView.FAVORITES) "Volver a lectura" else "Mis favoritos (${favorites.value.size})")
    }
}
