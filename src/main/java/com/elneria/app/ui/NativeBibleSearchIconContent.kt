/*
 * Renders a search icon button that, when tapped, passes the query and the shared Bible browsing
 * state to searchBible. The caller owns every handle, so any writes searchBible makes through
 * them, such as to found, view or sheetStep, are seen by other readers of the same objects.
 */
package com.elneria.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.elneria.app.data.MinutoApi

import kotlinx.coroutines.CoroutineScope

private class NativeBibleSearchIconContent(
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
    fun Content() {
                            // Keyed only on scope and api because the lambda captures the query
                            // handle rather than its text, so a tap still sends whatever is typed
                            // at that moment.
                            val onSearch: () -> Unit = remember(scope, api) {
                                {
                                    searchBible(
                                        scope, query, error, books, api, loading, selectedBook, selectedChapter,
                                        chapterVerses, focusVerse, view, sheetStep, found
                                    )
                                }
                            }
                            IconButton(onClick = onSearch) {
                                // Color.Unspecified turns off tinting, so the icon keeps its own
                                // colors.
                                Icon(Icons.Filled.Search, contentDescription = "Buscar", tint = Color.Unspecified)
                            }
    }
}
