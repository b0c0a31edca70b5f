/*
 * Shows two outlined buttons of equal width in one lazy list row, one for each testament. Both
 * call chooseTestament with the same five shared state holders. The only difference is the code
 * they pass: "OT" for the Old Testament button and "NT" for the New Testament one.
 */
package com.elneria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TestamentButtonsItem(
    private val testament: MutableState<String>,
    private val book: MutableState<BibleBook?>,
    private val verses: MutableState<List<BibleVerse>>,
    private val error: MutableState<String?>,
    private val step: MutableState<BibleStep?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Each button has weight(1f), so the row's width minus the 9 dp gap is split evenly
        // between them, whatever the length of each label.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            // Labels are held to one line with an ellipsis. On a narrow screen a long label such
            // as "Antiguo Testamento" is cut short instead of wrapping and making its button
            // taller.
            OutlinedButton(
                onClick = { chooseTestament(testament, book, verses, error, step, "OT") },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(13.dp),
                contentPadding = PaddingValues(7.dp)
            ) { Text("Antiguo Testamento", color = MaterialTheme.colorScheme.primary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp)) }
            OutlinedButton(
                onClick = { chooseTestament(testament, book, verses, error, step, "NT") },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(13.dp),
                contentPadding = PaddingValues(7.dp)
            ) { Text("Nuevo Testamento", color = MaterialTheme.colorScheme.primary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp)) }
        }
    }
}
