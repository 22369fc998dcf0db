/*
 * Calls onLoadMore when an emitted index comes within four of the last GIF, unless the list is
 * empty, a load is running, the end was reached or an error is set. The flags are fixed at
 * construction.
 */
package com.mitato.android.ui.components

import com.mitato.android.core.model.CommentGif
import kotlinx.coroutines.flow.FlowCollector

private class GifLoadMoreCollector(
    private val gifs: List<CommentGif>,
    private val loadingMore: Boolean,
    private val endReached: Boolean,
    private val error: String?,
    private val onLoadMore: () -> Unit
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 GIFs, lastIndex is 19, so any emitted value of 15 or more triggers a load.
        if (gifs.isNotEmpty() && value >= gifs.lastIndex - 4 && !loadingMore && !endReached && error.isNullOrBlank()) {
            onLoadMore()
        }
    }
}
