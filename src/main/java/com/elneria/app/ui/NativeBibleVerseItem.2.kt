package com.elneria.app.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elneria.app.data.MinutoApi
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the screen state and services a single verse row needs, so the list item lambda can be
 * built once and reused for every row.
 */
private class NativeBibleVerseItem(
    private val items: List<BibleVerse>,
    private val coroutineScope: CoroutineScope,
    private val api: MinutoApi,
    private val speech: TextToSpeech,
    private val preferences: MinutoUserPreferences,
    private val context: Context,
    private val favorites: MutableState<List<BibleVerse>>,
    private val books: MutableState<List<BibleBook>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val selectedBook: MutableState<BibleBook?>,
    private val selectedChapter: MutableIntState,
    private val chapterVerses: MutableState<List<BibleVerse>>,
    private val focusVerse: MutableIntState,
    private val view: MutableState<BibleView>,
    private val sheetStep: MutableState<BibleSheetStep>,
    private val ttsReady: MutableState<Boolean>,
    private val message: MutableState<String?>,
) {
    // Verse card for one list row; the action callbacks are remembered per verse.
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val verse = items[index]
        val isFavorite = favorites.value.any { it.key == verse.key }
        BibleVerseCard(
            verse = verse,
            isFavorite = isFavorite,
            onOpenVerse = remember(coroutineScope, api, verse) {
                // Keyed on scope, api and verse only; the state holders passed in are captured
                // from the first composition of this row and not re-keyed.
                nativeBibleOpenVerseAction(
                    verse,
                    books,
                    coroutineScope,
                    api,
                    loading,
                    error,
                    selectedBook,
                    selectedChapter,
                    chapterVerses,
                    focusVerse,
                    view,
                    sheetStep,
                )
            },
            onSpeakVerse = remember(speech, preferences, verse) {
                // Rebuilt when the speech engine, preferences or verse change, so a replaced
                // engine is never spoken through a stale callback.
                nativeBibleSpeakVerseAction(
                    verse,
                    speech,
                    preferences,
                    ttsReady,
                    message,
                )
            },
            onFavoriteVerse = remember(coroutineScope, api, verse) {
                // Favorite membership is computed above by matching verse keys, so two verses with
                // the same key show the same star state.
                nativeBibleFavoriteVerseAction(
                    verse,
                    coroutineScope,
                    api,
                    error,
                    favorites,
                    message,
                    books,
                )
            },
            onShareVerse = remember(context, verse) {
                // Needs only the verse and context; no screen state is touched when sharing.
                nativeBibleShareVerseAction(verse, context)
            },
        )
    }
}
