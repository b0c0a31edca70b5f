/*
 * Adapts a span lambda that takes the item into the index-based span callback used by lazy grids.
 * It looks up items[index] and passes the span scope through unchanged.
 */
package com.elneria.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanProvider(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(itemSpanScope: LazyGridItemSpanScope, index: Int) =
        span(itemSpanScope, items[index])
}
