/*
 * Holds one Bible book's code, display name, chapter count and testament.
 */
package com.elneria.app.ui

internal data class BibleBook(val code: String, val name: String, val chapters: Int, val testament: String)
