/*
 * Same index-to-content-type adapter; an out-of-range index makes items[index] throw.
 */
package com.elneria.app.ui

internal class NativeBibleVerseContentTypeAlt(
    private val contentType: (Any) -> Any?,
    private val items: List<BibleVerse>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
