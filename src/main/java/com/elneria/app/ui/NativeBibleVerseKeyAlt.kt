/*
 * Index-based key adapter whose code matches NativeBibleVerseKey line for line.
 */
package com.elneria.app.ui

internal class NativeBibleVerseKeyAlt(
    private val key: (Any) -> Any,
    private val items: List<BibleVerse>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
