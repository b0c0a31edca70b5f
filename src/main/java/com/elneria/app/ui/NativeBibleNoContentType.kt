/*
 * Content-type function that returns null for every item it gets.
 */
package com.elneria.app.ui

object NativeBibleNoContentType : (Any) -> Nothing? {
    override fun invoke(verse: Any): Nothing? = null
}
