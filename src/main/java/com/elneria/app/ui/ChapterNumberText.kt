/*
 * Draws a chapter number in decimal as 13sp text inside a row-scoped content slot.
 */
package com.elneria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class ChapterNumberText(
    private val number: Int
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(number.toString(), fontSize = 13.sp)
    }
}
