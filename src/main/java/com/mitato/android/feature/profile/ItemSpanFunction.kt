/*
 * Adapts a per-item span lambda to the (scope, index) shape that a lazy grid's span callback
 * takes.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanFunction(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The scope is passed on unchanged so span can read the grid's line-span limits.
        return span(scope, items[index])
    }
}
