/*
 * Renders one verse row from shared Compose state: the verse at the index is matched by key
 * against favorites and by number against focusVerse, and the resulting flags go with four
 * remembered actions into BibleVerseCard. Because both states are read during composition, a
 * change in either recomposes the row.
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

/**
 * Item body for the reader's chapter verses; it works out favorite and highlight state for each
 * verse, and tapping only moves focus.
 */
internal class NativeBibleFavoriteVerseItem(
    private val items: List<BibleVerse>,
    private val tts: TextToSpeech,
    private val pref: MinutoUserPreferences,
    private val scope: CoroutineScope,
    private val api: MinutoApi,
    private val context: Context,
    private val favorites: MutableState<List<BibleVerse>>,
    private val focusVerse: MutableIntState,
    private val ttsReady: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val error: MutableState<String?>,
    private val books: MutableState<List<BibleBook>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must equal items.size.
        val verse = items[index]
        val isFavorite = favorites.value.any { it.key == verse.key }
        // Only the verse number is compared: with focusVerse at 5, the row whose verse is 5 is
        // highlighted.
        val isHighlighted = verse.verse == focusVerse.intValue
        // Keyed on verse alone because focusVerse is the same state object for the item's whole
        // life.
        val onClick = remember(verse) {
            SelectVerseAction(verse, focusVerse)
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
        BibleVerseCard(
            verse,
            isFavorite,
            false,
            isHighlighted,
            onClick,
            onSpeak,
            onFavorite,
            onShare,
        )
    }
}
