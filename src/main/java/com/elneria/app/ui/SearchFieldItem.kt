/*
 * Renders a single-line, rounded search field as one item of a lazy list, keeping its text in the
 * shared query state. The trailing arrow button and the keyboard's search action both pass the
 * same coroutine scope, API client and shared state holders to searchBible, so either path starts
 * the same search. None of this state is owned here: every MutableState comes from the caller, so
 * whatever searchBible writes shows up wherever those states are read.
 */
package com.elneria.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elneria.app.data.MinutoApi

import kotlinx.coroutines.CoroutineScope

internal class SearchFieldItem(
    private val scope: CoroutineScope,
    private val api: MinutoApi,
    private val query: MutableState<String>,
    private val error: MutableState<String?>,
    private val books: MutableState<List<BibleBook>>,
    private val loading: MutableState<Boolean>,
    private val selectedBook: MutableState<BibleBook?>,
    private val selectedChapter: MutableIntState,
    private val chapterVerses: MutableState<List<BibleVerse>>,
    private val focusVerse: MutableIntState,
    private val view: MutableState<BibleView>,
    private val sheetStep: MutableState<BibleStep?>,
    private val found: MutableState<List<BibleVerse>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        OutlinedTextField(
            value = query.value,
            // Input longer than 80 characters is ignored.
            onValueChange = { next -> if (next.length <= 80) query.value = next },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Buscar: Juan 3:16", fontSize = 14.sp) },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            trailingIcon = {
                IconButton(
                    modifier = Modifier.clip(CircleShape),
                    onClick = { searchBible(scope, query, error, books, api, loading, selectedBook, selectedChapter, chapterVerses, focusVerse, view, sheetStep, found) }
                ) { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Buscar") }
            },
            singleLine = true,
            shape = RoundedCornerShape(27.dp),
            textStyle = TextStyle(fontSize = 14.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { searchBible(scope, query, error, books, api, loading, selectedBook, selectedChapter, chapterVerses, focusVerse, view, sheetStep, found) })
        )
    }
}
