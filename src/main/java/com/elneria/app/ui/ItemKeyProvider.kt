/*
 * Maps an index to its item's key, giving lazy list items non-null keys.
 */
package com.elneria.app.ui

class ItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
