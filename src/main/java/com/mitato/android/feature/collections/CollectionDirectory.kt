/*
 * Keeps a paged, filterable list of collections in a StateFlow. search and selectGenre reset to
 * page one through replace, while load, loadMore and retry ask for a page through requestPage,
 * which runs one fetch at a time in scope. A generation counter, bumped on each reset, lets late
 * results or errors from an earlier filter be discarded.
 */
package com.mitato.android.feature.collections

import com.mitato.android.core.model.CollectionsPayload
import com.mitato.android.core.model.CollectionsRequest
import com.mitato.android.core.network.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CollectionDirectory(
    private val scope: CoroutineScope,
    private val fetch: suspend (CollectionsRequest) -> CollectionsPayload,
    private val debounceMs: Long = 280L,
) {
    private val mutable = MutableStateFlow(CollectionDirectoryState())
    val state: StateFlow<CollectionDirectoryState> = mutable.asStateFlow()

    // Bumped on every filter change so responses for an older filter are dropped.
    private var generation = 0
    /**
     * Holds the latest launched fetch, so that replace can cancel it before starting a new filter.
     */
    private var request: Job? = null

    fun load() {
        if (mutable.value.page == 0 && !mutable.value.loading) requestPage(page = 1)
    }

    fun search(value: String) {
        // Input is cut to 120 characters, and an unchanged query returns early so that no fetch
        // starts.
        val normalized = value.take(120)
        if (normalized == mutable.value.query) return
        // A blank query fetches at once; otherwise the fetch waits debounceMs, and each newer
        // search within that window cancels the waiting job.
        replace(query = normalized, genre = mutable.value.genre, delayMs = if (normalized.isBlank()) 0L else debounceMs)
    }

    fun selectGenre(id: String) {
        // Picking the selected genre again clears it to "", so the call acts as a toggle.
        val next = if (id == mutable.value.genre) "" else id
        replace(query = mutable.value.query, genre = next)
    }

    /**
     * There is no error check here; if page 3 fails while page is still 2, this asks for page 3
     * again.
     */
    fun retry() = requestPage(page = mutable.value.page + 1)

    fun loadMore() {
        val current = mutable.value
        // An error stops automatic paging, so a failed page comes back only through retry.
        if (current.page == 0 || current.loading || current.endReached || current.error != null) return
        requestPage(current.page + 1)
    }

    private fun replace(query: String, genre: String, delayMs: Long = 0L) {
        generation += 1
        request?.cancel()
        // Title and genres are kept while items and page are reset; loading is false here, so the
        // guard in requestPage lets the new fetch through.
        mutable.value = CollectionDirectoryState(title = mutable.value.title, query = query, genre = genre, genres = mutable.value.genres)
        requestPage(page = 1, delayMs = delayMs)
    }

    private fun requestPage(page: Int, delayMs: Long = 0L) {
        // Calls made while a fetch runs are dropped, not queued.
        if (mutable.value.loading) return
        val current = mutable.value
        val expectedGeneration = generation
        val filter = CollectionsRequest(q = current.query.trim(), genre = current.genre, page = page)
        mutable.value = current.copy(loading = true, error = null)
        request = scope.launch {
            try {
                if (delayMs > 0L) delay(delayMs)
                val payload = fetch(filter)
                // A filter change during the fetch makes this result stale, so it is dropped.
                if (expectedGeneration != generation) return@launch
                // A failed check throws IllegalStateException, which the general catch turns into
                // an error message.
                check(payload.query == filter.q && payload.genre == filter.genre && payload.pagination.page == page) {
                    "Collection filter/page identity mismatch"
                }
                val latest = mutable.value
                mutable.value = latest.copy(
                    title = payload.title.ifBlank { "کالکشن‌ها" },
                    items = (if (page == 1) payload.items else latest.items + payload.items).distinctBy { it.id },
                    genres = payload.genres,
                    total = payload.pagination.total,
                    page = page,
                    loading = false,
                    endReached = payload.items.isEmpty() || page >= payload.pagination.pages,
                )
            } catch (e: CancellationException) {
                // This is rethrown so that a cancel from replace is not shown as an error.
                throw e
            } catch (e: Exception) {
                if (expectedGeneration == generation) {
                    mutable.value = mutable.value.copy(loading = false, error = e.userMessage("دریافت کالکشن‌ها انجام نشد"))
                }
            }
        }
    }
}
