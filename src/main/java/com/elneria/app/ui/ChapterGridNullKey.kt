package com.elneria.app.ui

// Default content type for grid items: always null.
internal class ChapterGridNullKey : (Any?) -> Any? {
    /**
     * Every item gets the same null value, whatever it is.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
