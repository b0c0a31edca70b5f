/*
 * Adapts an item-to-content-type function to index lookups over verses.
 */
package com.elneria.app.ui

internal class NativeBibleVerseContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<BibleVerse>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
