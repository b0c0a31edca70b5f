/*
 * Tests the Bible screen's private JSON readers by finding them with reflection on the file class
 * NativeBibleScreenKt and invoking them with no receiver. Each case feeds payloads in several
 * shapes, with different key names, nesting and missing fields. It checks which entries become
 * BibleBook or BibleVerse values and which are dropped.
 */
package com.elneria.app.ui

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Bible screen's rules for reading the server's loosely shaped JSON (private in NativeBibleScreen.kt). */
@RunWith(RobolectricTestRunner::class)
class BibleParsingTest {
    /**
     * single requires exactly one declared method with that name, so an overload or a rename fails
     * here instead of calling the wrong function. Top-level Kotlin functions are static on the
     * file class, so null works as the receiver.
     */
    private fun call(name: String, vararg args: Any?): Any? =
        Class.forName("com.elneria.app.ui.NativeBibleScreenKt").declaredMethods.single { it.name == name }
            .apply { isAccessible = true }.invoke(null, *args)

    private fun books(json: String) = call("parseBibleBooks", JSONObject(json))
    /**
     * Arguments must follow the private function's parameter order. A null book passes through the
     * vararg as null.
     */
    private fun verses(json: String, book: BibleBook?, chapter: Int, catalog: List<BibleBook> = listOf()) = call("parseBibleVerses", JSONObject(json), book, chapter, catalog)

    private val genesis = BibleBook("GEN", "Génesis", 50, "OT")

    /**
     * The first entry's code is uppercased (gen → GEN) and AT becomes OT. For MAT, a null name
     * falls back to displayName and new_testament becomes NT. For 1JN, chapters "cinco" falls back
     * to chapterCount 5. JUAN, a blank name, 151 chapters and 0 chapters are all dropped.
     */
    @Test fun booksTakeAnyKnownKeyMapTestamentsAndDropInvalidEntries() {
        assertEquals(
            listOf(genesis, BibleBook("MAT", "Mateo", 28, "NT"), BibleBook("1JN", "1 Juan", 5, "OT")),
            books("""{"data":{"items":[
                {"code":"gen","name":"Génesis","chapters":50,"testament":"AT"},
                {"book_code":"MAT","name":null,"displayName":"Mateo","chapter_count":28,"testament":"new_testament"},
                {"osis":"1JN","title":"1 Juan","chapters":"cinco","chapterCount":5},
                {"code":"JUAN","name":"Juan","chapters":21},
                {"code":"JHN","name":" ","chapters":21},
                {"code":"PSA","name":"Salmos","chapters":151},
                {"code":"ROM","name":"Romanos","chapters":0}]}}"""),
        )
        // Without a testament, the 40th entry onwards (index 39) counts as the New Testament.
        val list = JSONArray().apply { repeat(39) { put(JSONObject()) }; put(JSONObject("""{"code":"ROM","name":"Romanos","chapters":16}""")) }
        // The 39 empty objects fill indexes 0 to 38 and are dropped, so ROM at index 39 comes out
        // alone, as NT. The list is also read from a top-level books key.
        assertEquals(listOf(BibleBook("ROM", "Romanos", 16, "NT")), call("parseBibleBooks", JSONObject().put("books", list)))
        // A payload with no recognised list gives an empty list, not an error.
        assertEquals(listOf<BibleBook>(), books("""{"message":"sin libros"}"""))
    }

    /**
     * With GEN and chapter 2 given, bare verses take that book and chapter. A book object holding
     * only a name still gets the given code. The nested verse object brings its own book, chapter
     * and verse. Verse 0 and empty text are dropped. In the catalog case, the padded uppercase
     * name matches Génesis but keeps its own spelling. ABCD, which has no name, and Juan, which is
     * not in the catalog, are dropped.
     */
    @Test fun versesFallBackToTheGivenBookAndChapterOrTheCatalogAndDropIncompleteOnes() {
        assertEquals(
            listOf(BibleVerse("GEN", "Génesis", 2, 1, "Uno"), BibleVerse("GEN", "Génesis", 2, 2, "Libro sin código"), BibleVerse("JHN", "Juan", 3, 16, "Dos")),
            verses("""{"verses":[
                {"verse":1,"text":"Uno"},
                {"book":{"name":"Génesis"},"verse":2,"text":"Libro sin código"},
                {"verse":{"book_code":"jhn","book_name":"Juan","chapter":3,"verse":16,"text":"Dos"}},
                {"verse":0,"text":"Sin número"},
                {"verse":3,"text":""}]}""", genesis, 2),
        )
        // Without a book, a name matching the catalog (accents, case and spaces aside) gives the code.
        assertEquals(
            listOf(BibleVerse("GEN", "GÉNESIS", 1, 1, "T"), BibleVerse("ROM", "Romanos", 8, 2, "R")),
            verses("""{"results":[
                {"book_name":"  GÉNESIS ","chapter":1,"verse":1,"text":"T"},
                {"book":{"code":"rom","name":"Romanos"},"chapter":8,"verse":2,"text":"R"},
                {"book_code":"ABCD","chapter":1,"verse":1,"text":"Sin libro"},
                {"book_name":"Juan","chapter":3,"verse":1,"text":"Fuera del catálogo"}]}""", null, 0, listOf(genesis)),
        )
        // The daily verse comes as a bare object: its own book code and name.
        assertEquals(BibleVerse("PSA", "Salmos", 23, 2, "T"),
            call("parseBibleVerse", JSONObject("""{"book_code":"PSA","book_name":"Salmos","chapter":23,"verse":2,"text":"T"}"""), null, 0))
    }

    /**
     * The last input writes í as i followed by a combining acute accent, so the decomposed form
     * must lose its accent too. Runs of spaces become one and both ends are trimmed.
     */
    @Test fun bookNamesCompareWithoutAccentsCaseOrExtraSpaces() = assertEquals(
        listOf("genesis", "1 juan", "isaias"), listOf("  Génesis ", "1   JUAN", "Isai\u0301as").map { call("normalizeBibleName", it) })
}
