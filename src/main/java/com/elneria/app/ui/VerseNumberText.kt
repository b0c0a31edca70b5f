/*
 * Shows a verse's number, taken from its verse field, as 13sp text in a row-scoped slot.
 */
package com.elneria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class VerseNumberText(
    private val verse: BibleVerse
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(verse.verse.toString(), fontSize = 13.sp)
    }
}
