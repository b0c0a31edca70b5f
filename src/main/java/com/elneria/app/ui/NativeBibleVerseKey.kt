/*
 * Turns an item key function into an index-based key lookup over verses.
 */
package com.elneria.app.ui

internal class NativeBibleVerseKey(
    private val key: (Any) -> Any,
    private val items: List<BibleVerse>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
