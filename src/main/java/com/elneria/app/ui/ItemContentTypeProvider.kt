/*
 * Turns an item-based content-type lambda into the index-based form that lazy lists call.
 */
package com.elneria.app.ui

class ItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
