/*
 * Maps a grid index to a span by passing the span scope and the favorite title at that index to
 * span.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.mitato.android.core.model.TitleCard

internal class FavoritesSpan(
    private val span: (LazyGridItemSpanScope, TitleCard) -> GridItemSpan,
    private val items: List<TitleCard>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
