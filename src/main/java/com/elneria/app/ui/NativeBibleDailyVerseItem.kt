/*
 * Shows the daily-verse section of a Bible list: a bold heading, then either a card for the
 * current daily verse or a placeholder note when none is set. The caller owns every state handle
 * and service passed in. Reading daily and favorites during composition makes the section redraw
 * when either changes. Each card action forwards the same handles to top-level helpers.
 */
package com.elneria.app.ui

import android.content.Context
import android.speech.tts.TextToSpeech

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elneria.app.data.MinutoApi

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own; any write a helper makes through these handles is seen by every other
 * reader of the same objects.
 */
internal class NativeBibleDailyVerseItem(
    private val scheme: ColorScheme,
    private val scope: CoroutineScope,
    private val api: MinutoApi,
    private val speech: TextToSpeech,
    private val preferences: MinutoUserPreferences,
    private val context: Context,
    private val daily: MutableState<BibleVerse?>,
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
    private val message: MutableState<String?>
) {
    /**
     * Declared on LazyItemScope, so it can only be called from inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text("Versículo del día", color = scheme.onBackground, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // A null daily verse falls through the Elvis operator to the placeholder text
                    // instead of a card.
                    daily.value?.let { verse ->
                        val isFavorite = favorites.value.any { it.key == verse.key }
                        // Each lambda is remembered per verse and is rebuilt only when its listed
                        // keys change; the state handles need not be keys because the same objects
                        // are captured every time.
                        val onOpen: () -> Unit = remember(scope, api, verse) {
                            {
                                openVerseSheet(verse, books, scope, api, loading, error, selectedBook, selectedChapter, chapterVerses, focusVerse, view, sheetStep)
                            }
                        }
                        // Reference and body are joined with a period, e.g. "Juan 3:16" and
                        // "Porque..." are spoken as "Juan 3:16. Porque...".
                        val onSpeak: () -> Unit = remember(speech, preferences, verse) {
                            { speak(speech, preferences, ttsReady, message, "${verse.reference}. ${verse.text}") }
                        }
                        val onFavorite: () -> Unit = remember(scope, api, verse) {
                            { toggleFavorite(scope, api, error, favorites, message, books, verse) }
                        }
                        val onShare: () -> Unit = remember(context, verse) {
                            { share(context, verse) }
                        }
                        BibleVerseCard(
                            verse = verse,
                            favorite = isFavorite,
                            isDaily = true,
                            onClick = onOpen,
                            onPlay = onSpeak,
                            onFavorite = onFavorite,
                            onShare = onShare
                        )
                    } ?: Text(
                        "El versículo del día aparecerá al recibir la publicación del dashboard.",
                        color = scheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
    }
}
