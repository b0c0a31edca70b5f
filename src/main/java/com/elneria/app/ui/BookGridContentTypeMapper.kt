/*
 * Maps a grid index to its item's content type through the supplied lookup.
 */
package com.elneria.app.ui

internal class BookGridContentTypeMapper(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
