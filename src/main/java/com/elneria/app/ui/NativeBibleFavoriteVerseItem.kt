package com.elneria.app.ui

import android.content.Context
import android.speech.tts.TextToSpeech

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.elneria.app.data.MinutoApi

import kotlinx.coroutines.CoroutineScope

/**
 * Item body for the favorites list; it works out favorite and highlight state for each verse, and
 * tapping only moves focus.
 */
class NativeBibleFavoriteVerseItem(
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
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Only compare the item scope and index when the caller has not already marked them
        var dirty = changed
        // Same scope and index bit checks as the other verse item: 0x4 or 0x20 changed, 0x2 or
        // 0x10 unchanged.
        if (changed and 0x00000006 == 0) dirty = dirty or
            (if (composer.changed(itemScope)) 0x00000004
            else 0x00000002)
        if (changed and 0x00000030 == 0) dirty = dirty or
            (if (composer.changed(index)) 0x00000020
            else 0x00000010)
        if (composer.shouldExecute(dirty and 0x00000093 != 0x00000092, dirty and 0x00000001)) {
            if (isTraceInProgress()) traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            val verse = items[index]
            composer.startReplaceGroup(1929229815)
            // Matching is done by key rather than identity, so a verse reloaded as a new object
            // still counts as a favorite.
            val isFavorite = favorites.value.any { it.key == verse.key }
            // Only the verse number is compared, so verses from different chapters with the same
            // number are all highlighted.
            val isHighlighted = verse.verse == focusVerse.intValue
            composer.startReplaceGroup(339333722)
            // Keyed only on the verse, since focusVerse is a state holder written when the lambda
            // runs.
            val onClick = composer.cache(composer.changed(verse)) {
                { markFocus(verse, focusVerse) }
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(339335820)
            val onSpeak = composer.cache(composer.changedInstance(tts) or composer.changed(pref) or composer.changed(verse)) {
                { speakVerse(verse, tts, pref, ttsReady, message) }
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(339338519)
            val onSaveFavorite = composer.cache(composer.changedInstance(scope) or composer.changedInstance(api) or composer.changed(verse)) {
                { saveFavorite(verse, scope, api, error, favorites, message, books) }
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(339339694)
            val onCopy = composer.cache(composer.changedInstance(context) or composer.changed(verse)) {
                { copyVerse(verse, context) }
            }
            composer.endReplaceGroup()
            // Here the masks 0x0 and 0x4 differ from the other item because favorite and highlight
            // are computed values, not constants.
            BibleVerseCard(
                verse,
                isFavorite,
                false,
                isHighlighted,
                onClick,
                onSpeak,
                onSaveFavorite,
                onCopy,
                composer,
                0x00000000,
                0x00000004,
            )
            // Balances the group started right after the verse lookup.
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
