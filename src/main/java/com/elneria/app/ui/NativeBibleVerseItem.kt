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
 * Item body for a lazy list of verses; every card is drawn as already a favorite, not selected and
 * not highlighted.
 */
class NativeBibleVerseItem(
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
    private val view: MutableState<String>,
    private val sheetStep: MutableState<String>,
    private val ttsReady: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val favorites: MutableState<List<BibleVerse>>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Only compare the item scope and index when the caller has not already marked them
        var dirty = changed
        // Bits 0x6 of changed carry the item scope's state; 0x4 means changed, 0x2 means
        // unchanged, so the comparison runs only when neither is set.
        if (changed and 0x00000006 == 0) dirty = dirty or
            (if (composer.changed(itemScope)) 0x00000004
            else 0x00000002)
        // Bits 0x30 carry the index the same way, with 0x20 meaning changed and 0x10 unchanged.
        if (changed and 0x00000030 == 0) dirty = dirty or
            (if (composer.changed(index)) 0x00000020
            else 0x00000010)
        // The body is skipped only when both arguments are known unchanged (0x92 pattern) and the
        // force bit 0x1 is clear.
        if (composer.shouldExecute(dirty and 0x00000093 != 0x00000092, dirty and 0x00000001)) {
            if (isTraceInProgress()) traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            // Throws if index is outside items, so the list given to the lazy list must be the
            // same one held here.
            val verse = items[index]
            composer.startReplaceGroup(1931103021)
            composer.startReplaceGroup(339390366)
            // Each callback is cached and rebuilt only when the verse or an instance it captures
            // changes, so the card sees a stable lambda across recompositions.
            val onClick = composer.cache(composer.changedInstance(scope) or composer.changedInstance(api) or composer.changed(verse)) {
                { openVerseSheet(verse, books, scope, api, loading, error, selectedBook, selectedChapter, chapterVerses, focusVerse, view, sheetStep) }
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(339393580)
            // The cache key leaves out ttsReady and message, which are state holders read when the
            // lambda runs.
            val onSpeak = composer.cache(composer.changedInstance(tts) or composer.changed(pref) or composer.changed(verse)) {
                { speakVerse(verse, tts, pref, ttsReady, message) }
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(339396279)
            val onSaveFavorite = composer.cache(composer.changedInstance(scope) or composer.changedInstance(api) or composer.changed(verse)) {
                { saveFavorite(verse, scope, api, error, favorites, message, books) }
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(339397454)
            val onCopy = composer.cache(composer.changedInstance(context) or composer.changed(verse)) {
                { copyVerse(verse, context) }
            }
            composer.endReplaceGroup()
            // The last two arguments are change and default bitmasks for the card call.
            BibleVerseCard(
                verse,
                true,
                false,
                false,
                onClick,
                onSpeak,
                onSaveFavorite,
                onCopy,
                composer,
                0x00000030,
                0x0000000C,
            )
            // Closes the group opened before the callbacks; start and end calls must stay balanced
            // or composition fails.
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
