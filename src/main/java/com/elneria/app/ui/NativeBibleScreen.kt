package com.elneria.app.ui

import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Top-level Bible helper functions. They read books, verses and their fields out of
// loosely shaped JSON responses, and normalize book names.
private fun JSONObject.bibleArray(vararg keys: String): JSONArray? {
  for (key in keys) {
    // An array directly under the key wins. Otherwise, one level of wrapper object is searched for
    // a known list key.
    optJSONArray(key)?.let { return it }
    optJSONObject(key)?.let { nested ->
      for (nestedKey in listOf("items", "books", "results", "verses", "favorites", "data")) {
        nested.optJSONArray(nestedKey)?.let { return it }
      }
    }
  }
  return null
}

private fun JSONObject.bibleText(vararg keys: String): String {
  keys.forEach { key ->
    val value = optString(key).trim()
    // optString turns a JSON null into the literal text "null", so that value counts as missing.
    if (value.isNotEmpty() && value != "null") return value
  }
  return ""
}

private fun JSONObject.bibleNumber(vararg keys: String): Int {
  keys.forEach { key ->
    if (has(key) && !isNull(key)) {
      // A key holding a non-numeric or negative value is skipped, and the next key is tried. When
      // no key gives a number, 0 is returned, which the callers treat as missing.
      val value = optInt(key, -1)
      if (value >= 0) return value
    }
  }
  return 0
}

private fun JSONArray.bibleObjects(): List<JSONObject> =
  (0 until length()).mapNotNull { index -> optJSONObject(index) }

private fun parseBibleBooks(data: JSONObject): List<BibleBook> {
  val array = data.bibleArray("books", "items", "results", "data") ?: return emptyList()
  return array.bibleObjects().mapIndexedNotNull { index, item ->
    val code = item.bibleText("code", "book_code", "bookCode", "osis", "osis_code", "id").uppercase()
    val name = item.bibleText("name", "displayName", "display_name", "title", "bookName")
    val chapters = item.bibleNumber("chapters", "chapterCount", "chapter_count", "totalChapters")
    val testament = item.bibleText("testament", "testamentCode", "testament_code").uppercase().let { raw ->
      when (raw) {
        "OT", "AT", "ANTIGUO", "OLD", "OLD_TESTAMENT" -> "OT"
        "NT", "NUEVO", "NEW", "NEW_TESTAMENT" -> "NT"
        else -> if (index >= 39) "NT" else "OT"
      }
    }
    // Books with a bad code, a blank name, or a chapter count outside 1..150 are dropped, not kept
    // with defaults.
    if (code.matches(Regex("[1-3]?[A-Z]{2,3}")) && name.isNotBlank() && chapters in 1..150) {
      BibleBook(code = code, name = name, chapters = chapters, testament = testament)
    } else null
  }
}

private fun parseBibleVerse(
  item: JSONObject,
  defaultBook: BibleBook?,
  defaultChapter: Int,
): BibleVerse? {
  val verse = item.optJSONObject("verse") ?: item
  val nestedBook = item.optJSONObject("book") ?: verse.optJSONObject("book")
  val rawCode = verse.bibleText("book_code", "bookCode", "book", "osis", "code")
    .ifEmpty { item.bibleText("book_code", "bookCode", "osis", "code") }
  val code = rawCode.takeIf { it.matches(Regex("[1-3]?[A-Za-z]{2,3}")) }?.uppercase()
    ?: nestedBook?.bibleText("code", "osis")?.uppercase()
    ?: defaultBook?.code
    ?: ""
  val name = verse.bibleText("book_name", "bookName")
    .ifEmpty { item.bibleText("book_name", "bookName") }
    .ifEmpty { nestedBook?.bibleText("name", "title") ?: defaultBook?.name ?: code }
  val chapter = verse.bibleNumber("chapter", "chapterNumber", "chapter_number")
    .takeIf { it > 0 }
    ?: item.bibleNumber("chapter", "chapter_number").takeIf { it > 0 }
    ?: defaultChapter
  val number = verse.bibleNumber("verse", "number", "verseNumber", "verse_number")
    .takeIf { it > 0 }
    ?: item.bibleNumber("verse", "number", "verse_number")
  val text = verse.bibleText("text", "content", "verseText", "verse_text")
    .ifEmpty { item.bibleText("text", "content", "verseText", "verse_text") }
  // Codes are checked against the pattern again after uppercasing, because a nested book code or a
  // fallback code bypasses the check on the raw value. An empty code also fails here, so the verse
  // is dropped.
  if (!code.matches(Regex("[1-3]?[A-Z]{2,3}")) || chapter <= 0 || number <= 0 || text.isEmpty()) return null
  return BibleVerse(code, name, chapter, number, text)
}

private fun parseBibleVerses(
  data: JSONObject,
  book: BibleBook?,
  chapter: Int,
  catalog: List<BibleBook> = emptyList(),
): List<BibleVerse> {
  val array = data.bibleArray("verses", "results", "items", "data", "matches", "favorites") ?: return emptyList()
  return array.bibleObjects().mapNotNull { item ->
    val responseBookName = item.bibleText("book_name", "bookName")
      .ifEmpty { item.optJSONObject("verse")?.bibleText("book_name", "bookName").orEmpty() }
    // A name match against the catalog is only used when no book was given. Names are compared
    // without accents, case or extra spaces.
    val fallbackBook = book ?: catalog.firstOrNull { candidate ->
      normalizeBibleName(candidate.name) == normalizeBibleName(responseBookName)
    }
    parseBibleVerse(item, fallbackBook, chapter)
  }
}

/**
 * For example, "  Génesis " becomes "genesis". NFD splits off the accent, and \p{M} then removes
 * it.
 */
private fun normalizeBibleName(value: String): String =
  Normalizer.normalize(value.lowercase().trim(), Normalizer.Form.NFD)
    .replace(Regex("\\p{M}+"), "")
    .replace(Regex("\\s+"), " ")
