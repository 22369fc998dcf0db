/*
 * Keeps a paged, de-duplicated list of comment GIFs in a StateFlow, fetching pages of 20 through
 * the injected fetch function on the given scope. load starts at page 1, loadMore appends the next
 * page, and both return early while a request is running. reset bumps a generation counter so that
 * replies to older requests are dropped, then clears the state.
 */
package com.mitato.android.core.data

import com.mitato.android.core.model.CommentGif
import com.mitato.android.core.model.CommentGifPayload
import com.mitato.android.core.network.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CommentGifCatalog(
    private val scope: CoroutineScope,
    private val fetch: suspend (Int, Int) -> CommentGifPayload,
) {
    private val mutable = MutableStateFlow(CommentGifCatalogState())
    val state: StateFlow<CommentGifCatalogState> = mutable.asStateFlow()
    /**
     * Each request captures this value and applies its result only if it still matches.
     */
    private var generation: Int = 0
    private var request: Job? = null

    fun reset() {
        ++generation
        request?.cancel()
        mutable.value = CommentGifCatalogState()
    }

    fun load(force: Boolean = false) {
        val current = mutable.value
        // With force, a loaded catalog refetches page 1, which replaces the items rather than
        // appending to them.
        if (current.loading || current.loadingMore || (current.loaded && !force)) return
        requestPage(1)
    }

    fun loadMore() {
        val current = mutable.value
        if (!current.loaded || current.loading || current.loadingMore || current.endReached) return
        requestPage(current.page + 1)
    }

    private fun requestPage(page: Int) {
        val generation = generation
        mutable.value = mutable.value.copy(
            loading = page == 1,
            loadingMore = page > 1,
            error = null,
        )
        request = scope.launch {
            try {
                val payload = fetch(page, 20)
                // Results of a request started before the last reset are dropped.
                if (generation != this@CommentGifCatalog.generation) return@launch
                // Later pages append to the items present when the reply arrives, and distinctBy
                // keeps the first copy, so [a,b] plus [b,c] gives [a,b,c].
                val items = (if (page == 1) payload.items else mutable.value.items + payload.items)
                    .distinctBy(CommentGif::id)
                val pagination = payload.pagination
                // A fresh state clears both loading flags and any error. With pagination page 3 of
                // 3 pages, endReached becomes true and loadMore stops.
                mutable.value = CommentGifCatalogState(
                    items = items,
                    loaded = true,
                    page = pagination.page,
                    endReached = pagination.page >= pagination.pages,
                )
            } catch (cancelled: CancellationException) {
                // Cancellation from reset is rethrown, so it ends the coroutine without being
                // shown as an error.
                throw cancelled
            } catch (error: Exception) {
                if (generation != this@CommentGifCatalog.generation) return@launch
                mutable.value = mutable.value.copy(
                    loading = false,
                    loadingMore = false,
                    error = error.userMessage("دریافت GIFها انجام نشد"),
                )
            }
        }
    }
}
