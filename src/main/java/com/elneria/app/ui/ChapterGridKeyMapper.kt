/*
 * Turns a chapter-grid index into a key through the supplied function.
 */
package com.elneria.app.ui

internal class ChapterGridKeyMapper(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
