/*
 * Draws the chapter header for the open book: a back arrow, the book name with the chapter number,
 * a play button and a forward arrow, or a prompt when no book is selected. The arrow clicks pass
 * the book, a neighbouring chapter number and the shared screen states to openChapter. The play
 * button joins the loaded verses into one string for speak. Each handler reads the chapter and
 * verse states when it is clicked, not when it is built.
 */
package com.elneria.app.ui

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.elneria.app.data.MinutoApi
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.NativeBibleScreenBookRow(
    colors: ColorScheme,
    selectedBook: MutableState<BibleBook?>,
    scope: CoroutineScope,
    api: MinutoApi,
    tts: TextToSpeech,
    pref: MinutoUserPreferences,
    selectedChapter: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    chapterVerses: MutableState<List<BibleVerse>>,
    focusVerse: MutableIntState,
    view: MutableState<BibleView>,
    sheetStep: MutableState<BibleStep?>,
    ttsReady: MutableState<Boolean>,
    message: MutableState<String?>
) {
    val book: BibleBook? = readSelectedBook(selectedBook)
    // With no selected book, the prompt text below replaces the whole row, so there is no arrow or
    // play button that could act on a null book.
    if (book != null) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Remembered per scope, api and book, with the chapter read inside the lambda at click
            // time. If the lambda was built at chapter 3 and the user has since moved to 4,
            // clicking it opens 3, not 2.
            val previousChapter: () -> Unit = remember(scope, api, book) {
                {
                    openChapter(
                        scope,
                        api,
                        loading,
                        error,
                        selectedBook,
                        selectedChapter,
                        chapterVerses,
                        focusVerse,
                        view,
                        sheetStep,
                        book,
                        readSelectedChapter(selectedChapter) - 1
                    )
                }
            }
            // Enabled only above chapter 1, so this handler never requests chapter 0.
            IconButton(
                onClick = previousChapter,
                enabled = readSelectedChapter(selectedChapter) > 1,
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
            }
            // The title is the book name, a space and the current chapter. Weight 1f gives it
            // whatever width the three buttons leave, and a single ellipsized line stops long
            // names from pushing the buttons aside.
            Text(
                text = book.name + " " + readSelectedChapter(selectedChapter),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                color = colors.onBackground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // Reads the whole chapter aloud, announcing each verse number
            val speakChapter: () -> Unit = remember(tts, pref) {
                {
                    // Verses are read on click, not when the lambda is remembered, so a chapter
                    // loaded later is still spoken. Verses 1 "A" and 2 "B" become "Versículo 1. A
                    // Versículo 2. B".
                    val chapterText = readChapterVerses(
                        chapterVerses
                    ).joinToString(" ") { verse ->
                        "Versículo " + verse.verse + ". " + verse.text
                    }
                    speak(tts, pref, ttsReady, message, chapterText)
                }
            }
            // Disabled while no verses are loaded, so an empty chapter string is never sent to
            // speak.
            IconButton(
                onClick = speakChapter,
                enabled = readChapterVerses(chapterVerses).isNotEmpty(),
            ) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null)
            }
            val nextChapter: () -> Unit = remember(scope, api, book) {
                {
                    openChapter(
                        scope,
                        api,
                        loading,
                        error,
                        selectedBook,
                        selectedChapter,
                        chapterVerses,
                        focusVerse,
                        view,
                        sheetStep,
                        book,
                        readSelectedChapter(selectedChapter) + 1
                    )
                }
            }
            // Enabled only below book.chapters. In a 50-chapter book, the button is disabled at
            // chapter 50, so the request never goes past the last chapter.
            IconButton(
                onClick = nextChapter,
                enabled = readSelectedChapter(selectedChapter) < book.chapters,
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }
    } else {
        Text(
            text = "Escoge un testamento para comenzar tu lectura.",
            color = colors.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}
