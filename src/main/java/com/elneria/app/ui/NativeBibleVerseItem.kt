/*
 * Supplies two row renderers for lazy verse lists in which a tap opens the verse's sheet through
 * openVerseSheet. Both build the speak, favorite and share actions with remember, keyed on the
 * objects each action captures. Both also hand the same caller-owned state holders (books,
 * loading, error, selected book and chapter, chapter verses, focus, view and sheet step) to
 * openVerseSheet, so its results appear wherever those states are read. NativeBibleVerseItem is
 * invoked as an operator with positional card arguments, while NativeBibleSearchResultItem exposes
 * a composable lambda with named arguments and a computed favorite flag.
 */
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

internal class NativeBibleVerseItem(
    private val items: List<BibleVerse>,
    private val scope: CoroutineScope,
    private val api: MinutoApi,
    private val tts: TextToSpeech,
    private val pref: MinutoUserPreferences,
    private val context: Context,
    private val books: MutableState<List<BibleBook>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val selectedBook: MutableState<BibleBook?>,
    private val selectedChapter: MutableIntState,
    private val chapterVerses: MutableState<List<BibleVerse>>,
    private val focusVerse: MutableIntState,
    private val view: MutableState<BibleView>,
    private val sheetStep: MutableState<BibleStep?>,
    private val ttsReady: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val favorites: MutableState<List<BibleVerse>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Indexes the captured list directly, so an index beyond items.size throws.
        val verse = items[index]
        // Rebuilt only when scope, api or verse change; the state holders it passes are
        // constructor fields that stay the same objects, so they are not keys.
        val onClick = remember(scope, api, verse) {
            { openVerseSheet(verse, books, scope, api, loading, error, selectedBook, selectedChapter, chapterVerses, focusVerse, view, sheetStep) }
        }
        val onSpeak = remember(tts, pref, verse) {
            SpeakVerseAction(verse, tts, pref, ttsReady, message)
        }
        val onFavorite = remember(scope, api, verse) {
            ToggleFavoriteAction(verse, scope, api, error, favorites, message, books)
        }
        val onShare = remember(context, verse) {
            ShareVerseAction(verse, context)
        }
        // The second argument is a fixed true where the favorites row passes isFavorite, and both
        // following flags are false, so no row here is highlighted.
        BibleVerseCard(
            verse,
            true,
            false,
            false,
            onClick,
            onSpeak,
            onFavorite,
            onShare,
        )
    }
}

/**
 * The content property has the shape of the itemContent lambda taken by
 * LazyListScope.items(count), so it can be passed there without a wrapper.
 */
internal class NativeBibleSearchResultItem(
    private val items: List<BibleVerse>,
    private val coroutineScope: CoroutineScope,
    private val api: MinutoApi,
    private val speech: TextToSpeech,
    private val preferences: MinutoUserPreferences,
    private val context: Context,
    private val favorites: MutableState<List<BibleVerse>>,
    private val books: MutableState<List<BibleBook>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val selectedBook: MutableState<BibleBook?>,
    private val selectedChapter: MutableIntState,
    private val chapterVerses: MutableState<List<BibleVerse>>,
    private val focusVerse: MutableIntState,
    private val view: MutableState<BibleView>,
    private val sheetStep: MutableState<BibleStep?>,
    private val ttsReady: MutableState<Boolean>,
    private val message: MutableState<String?>,
) {
    // Verse card for one list row; the action callbacks are remembered per verse.
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val verse = items[index]
        val isFavorite = favorites.value.any { it.key == verse.key }
        BibleVerseCard(
            verse = verse,
            favorite = isFavorite,
            onClick = remember(coroutineScope, api, verse) {
                { openVerseSheet(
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
                ) }
            },
            onPlay = remember(speech, preferences, verse) {
                // Recreated when speech or preferences is replaced; ttsReady and message are
                // passed as holders, not as their current values.
                SpeakVerseAction(
                    verse,
                    speech,
                    preferences,
                    ttsReady,
                    message,
                )
            },
            onFavorite = remember(coroutineScope, api, verse) {
                // Gets the same favorites holder that the favorite flag above is read from, yet is
                // keyed only on coroutineScope, api and verse.
                ToggleFavoriteAction(
                    verse,
                    coroutineScope,
                    api,
                    error,
                    favorites,
                    message,
                    books,
                )
            },
            onShare = remember(context, verse) {
                // Depends only on the verse and context, so it is rebuilt when either changes.
                ShareVerseAction(verse, context)
            },
        )
    }
}
