/*
 * Adapts an item-based span function to the index-based form a lazy grid asks for. It looks up
 * items[index] and passes the span scope through unchanged.
 */
package com.elneria.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class BookGridSpanMapper(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        itemSpanScope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        return span(itemSpanScope, items[index])
    }
}
