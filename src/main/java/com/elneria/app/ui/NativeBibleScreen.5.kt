package com.elneria.app.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elneria.app.data.MinutoApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun searchBible(scope: CoroutineScope, query: MutableState<String>, error: MutableState<String?>, books: MutableState<List<BibleBook>>, api: MinutoApi, loading: MutableState<Boolean>, selectedBook: MutableState<BibleBook?>, chapterNumber: MutableIntState, chapterVerses: MutableState<List<BibleVerse>>, verseNumber: MutableIntState, view: MutableState<BibleView>, step: MutableState<BibleStep>, searchResults: MutableState<List<BibleVerse>>) {
    val q = currentQuery(query).trim()
    // Queries shorter than 2 or longer than 80 characters after trimming are rejected with the
    // same message, even though it only mentions the minimum.
    if (q.length !in 2..80) {
        setError(error, "Escribe al menos dos caracteres para buscar.")
        return
    }
    // A previous error is cleared only once the query passes the length check.
    setError(error, null)

    // A reference such as "<book> <chapter>[:<verse>]" opens the chapter directly.
    val reference = Regex("^(.+?)\\s+(\\d{1,3})(?::(\\d{1,3}))?$").matchEntire(q)
    // A query that looks like a reference but names an unknown book or an out-of-range chapter
    // drops through to the full-text search instead of failing.
    if (reference != null) {
        val referenceBook = normalizeBibleName(reference.groupValues[1])
        // The reference matches either the normalized book name or the book code in lowercase, so
        // "Juan 3" and a code typed in any case both resolve.
        val book = booksOf(books).find { normalizeBibleName(it.name) == referenceBook || it.code.lowercase() == referenceBook }
        val chapter = reference.groupValues[2].toIntOrNull() ?: 0
        // The verse group is optional; when it is absent the value is 0, which openChapter
        // receives as the verse to select.
        val verse = reference.groupValues[3].toIntOrNull() ?: 0
        // Chapter must lie in 1..book.chapters; a chapter of 0 from a failed parse is rejected
        // here.
        if (book != null && chapter in 1..book.chapters) {
            openChapter(scope, api, loading, error, selectedBook, chapterNumber, chapterVerses, verseNumber, view, step, book, chapter, verse)
            return
        }
    }

    // The search runs in the caller's scope, so it is cancelled when that scope ends.
    scope.launch {
        setLoading(loading, true)
        // The view switches to RESULTS before the request finishes, so the old result list stays
        // visible while loading.
        setView(view, BibleView.RESULTS)
        try {
            // Matches are resolved against the currently loaded books list; an empty list is still
            // passed through.
            val results = parseBibleVerses(api.bibleSearch(q), null, 0, booksOf(books))
            setSearchResults(searchResults, results)
        } catch (e: Exception) {
            // Only the error is set on failure; the previous search results are left unchanged.
            setError(error, "No se completó la búsqueda: ${e.message ?: "error de red"}")
        } finally {
            // Loading is reset in finally so a failed or cancelled search never leaves the spinner
            // on.
            setLoading(loading, false)
        }
    }
}

private fun LazyListScope.bibleLazyColumnContent(
    scheme: ColorScheme,
    scope: CoroutineScope,
    api: MinutoApi,
    speech: TextToSpeech?,
    preferences: MinutoUserPreferences,
    context: Context,
    query: MutableState<String>,
    favoriteVerses: MutableState<List<BibleVerse>>,
    books: MutableState<List<BibleBook>>,
    loading: MutableState<Boolean>,
    selectedBook: MutableState<BibleBook?>,
    chapterLabel: MutableState<String>,
    chapterNumber: MutableIntState,
    chapterVerses: MutableState<List<BibleVerse>>,
    verseNumber: MutableIntState,
    view: MutableState<BibleView>,
    step: MutableState<BibleStep>,
    status: MutableState<String?>,
    statusDetail: MutableState<String?>,
    searchQuery: MutableState<String>,
    searchResults: MutableState<List<BibleVerse>>,
    oldTestamentOpen: MutableState<Boolean>,
    newTestamentOpen: MutableState<Boolean>,
    lastReadTitle: MutableState<String?>,
    lastReadVerse: MutableState<BibleVerse?>,
) {
    item(key = "bible_heading") { bibleHeadingSection(scheme) }
    item(key = "bible_daily") {
        bibleDailySection(
            scheme, scope, api, speech, preferences, context, query, favoriteVerses, books,
            loading, selectedBook, chapterLabel, chapterNumber, chapterVerses, verseNumber, view,
            step, status, statusDetail
        )
    }
    item(key = "bible_search") {
        bibleSearchSection(
            scope, api, searchQuery, selectedBook, books, loading, chapterLabel, chapterNumber,
            chapterVerses, verseNumber, view, step, searchResults
        )
    }
    item(key = "bible_testaments") {
        bibleTestamentsSection(
            oldTestamentOpen, newTestamentOpen, lastReadTitle, lastReadVerse, step
        )
    }
    item(key = "bible_favorites_access") {
        bibleFavoritesAccessSection(
            scope, api, view, books, favoriteVerses, selectedBook
        )
    }
    item(key = "bible_status") {
        bibleStatusSection(scheme, loading, selectedBook, statusDetail)
    }

    // All three views reuse the header key "bible_reader_header"; only one branch runs per pass,
    // so the key stays unique within the list.
    when (currentView(view)) {
        BibleView.READER -> {
            item(key = "bible_reader_header") {
                readerHeader(
                    scheme, chapterLabel, scope, api, speech, preferences, chapterNumber, loading,
                    selectedBook, chapterVerses, verseNumber, view, step, status, statusDetail
                )
            }
            val verses = chapterVersesOf(chapterVerses)
            // Item keys get a per-view prefix so a verse shown in more than one view never shares
            // a key with the fixed items or with a row from another view.
            items(verses.size, key = { index -> "chapter_" + verses[index].key }) { index ->
                bibleVerseItem(
                    index, verses, speech, preferences, scope, api, context, favoriteVerses,
                    verseNumber, status, statusDetail, selectedBook, books
                )
            }
        }
        BibleView.RESULTS -> {
            item(key = "bible_reader_header") {
                resultsHeader(scheme, searchResults)
            }
            val verses = searchResultsOf(searchResults)
            items(verses.size, key = { index -> "search_" + verses[index].key }) { index ->
                searchVerseItem(
                    index, verses, scope, api, speech, preferences, context, favoriteVerses,
                    books, loading, selectedBook, chapterLabel, chapterNumber, chapterVerses,
                    verseNumber, view, step, status, statusDetail
                )
            }
        }
        BibleView.FAVORITES -> {
            item(key = "bible_reader_header") {
                favoritesHeader(scheme, favoriteVerses)
            }
            val verses = favoritesOf(favoriteVerses)
            items(verses.size, key = { index -> "fav_" + verses[index].key }) { index ->
                favoriteVerseItem(
                    index, verses, scope, api, speech, preferences, context, books, loading,
                    selectedBook, chapterLabel, chapterNumber, chapterVerses, verseNumber, view,
                    step, status, statusDetail, favoriteVerses
                )
            }
        }
    }
}

private fun setBooks(s: MutableState<List<BibleBook>>, v: List<BibleBook>) { s.value = v }
private fun setVerse(s: MutableState<BibleVerse>, v: BibleVerse) { s.value = v }
private fun setFavoriteVerses(s: MutableState<List<BibleVerse>>, v: List<BibleVerse>) { s.value = v }
private fun setChapterVerses(s: MutableState<List<BibleVerse>>, v: List<BibleVerse>) { s.value = v }
private fun setSearchResults(s: MutableState<List<BibleVerse>>, v: List<BibleVerse>) { s.value = v }
private fun setSelectedBook(s: MutableState<BibleBook?>, v: BibleBook?) { s.value = v }
private fun setChapterNumber(s: MutableIntState, v: Int) { s.intValue = v }
fun setVerseNumber(s: MutableIntState, v: Int) { s.intValue = v }
fun setView(s: MutableState<BibleView>, v: BibleView) { s.value = v }
fun setQuery(s: MutableState<String>, v: String) { s.value = v }
private fun setError(s: MutableState<String?>, v: String?) { s.value = v }
private fun setStatus(s: MutableState<String?>, v: String?) { s.value = v }
fun setStep(s: MutableState<BibleStep>, v: BibleStep) { s.value = v }
private fun setSearchQuery(s: MutableState<String>, v: String) { s.value = v }
fun setBook(s: MutableState<BibleBook?>, v: BibleBook?) { s.value = v }
private fun setVerseIndex(s: MutableIntState, v: Int) { s.intValue = v }
private fun setVerses(s: MutableState<List<BibleVerse>>, v: List<BibleVerse>) { s.value = v }
private fun setTitle(s: MutableState<String?>, v: String?) { s.value = v }
