/*
 * Holds one verse's location and text, plus two strings built from them.
 */
package com.elneria.app.ui

internal data class BibleVerse(
    val book: String,
    val bookName: String,
    val chapter: Int,
    val verse: Int,
    val text: String,
) {
    /**
     * For example, book "GEN", chapter 1 and verse 3 give the key "GEN:1:3".
     */
    val key: String get() = "$book:$chapter:$verse"
    val reference: String get() = "$bookName $chapter:$verse"
}
