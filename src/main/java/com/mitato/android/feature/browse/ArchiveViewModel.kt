/*
 * Pages through an archive listing for one ArchiveQuery and exposes the merged result as a
 * StateFlow. initialize, refresh and retry reset or clear state, then call loadMore, which fetches
 * the next page and merges it in. loadJob holds the running fetch so a reset can cancel it, and
 * the state's loading, endReached and error flags gate further fetches.
 */
package com.mitato.android.feature.browse

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.MitatoApplication
import com.mitato.android.core.data.ContentRepository
import com.mitato.android.core.model.HexListPage
import com.mitato.android.core.model.TitleCard
import com.mitato.android.core.network.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ArchiveViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: ContentRepository = (application as MitatoApplication).container.contentRepository
    private val _state = MutableStateFlow(ArchiveUiState())
    val state: StateFlow<ArchiveUiState> = _state.asStateFlow()
    private var loadJob: Job? = null

    fun initialize(query: ArchiveQuery) {
        // Keeps the existing list when a page is already loaded for the same query key.
        if (_state.value.page > 0 && _state.value.query.key == query.key) return
        // Cancels the running fetch so a stale page cannot merge into the new state.
        loadJob?.cancel()
        _state.value = ArchiveUiState(query = query)
        loadMore()
    }

    fun refresh() {
        loadJob?.cancel()
        val query = _state.value.query
        _state.value = ArchiveUiState(query = query)
        loadMore()
    }

    fun retry() {
        // The error must be cleared first, because loadMore will not run while one is set.
        _state.value = _state.value.copy(error = null)
        loadMore()
    }

    fun loadMore() {
        val current = _state.value
        // Blocks overlapping fetches, fetching past the end, and automatic retries after a
        // failure.
        if (current.loading || current.endReached || current.error != null) return
        val nextPage = current.page + 1
        _state.value = current.copy(loading = true, error = null)
        loadJob = viewModelScope.launch {
            runCatching {
                // A positive hexListId reads the hex list, otherwise titles are fetched 24 per
                // page.
                if (current.query.hexListId > 0) {
                    repository.hexList(current.query.hexListId, nextPage)
                } else {
                    // Only "movie" and "series" are passed through; anything else queries all types.
                    val type = current.query.contentType.takeIf { it == "movie" || it == "series" }.orEmpty()
                    val (items, pagination) = repository.titles(
                        type,
                        nextPage,
                        24,
                        current.query.taxonomy,
                        current.query.termId,
                        current.query.hexListId,
                    )
                    HexListPage(items = items, pagination = pagination)
                }
            }.onSuccess { payload ->
                val emptyResponse = if (payload.outputType == "terms") payload.terms.isEmpty() else payload.items.isEmpty()
                // State is read again here because it was set to loading before the launch.
                val next = _state.value
                // Items are de-duplicated by id, and the end is reached on an empty page or when
                // nextPage meets the page count, e.g. page 3 of 3.
                _state.value = next.copy(
                    items = (next.items + payload.items).distinctBy(TitleCard::id),
                    terms = (next.terms + payload.terms).distinctBy { "${it.taxonomy}:${it.id}" },
                    outputType = payload.outputType,
                    resolvedTitle = payload.title,
                    page = nextPage,
                    pages = payload.pagination.pages.coerceAtLeast(nextPage),
                    endReached = emptyResponse || nextPage >= payload.pagination.pages,
                    loading = false,
                    error = null,
                )
            }.onFailure { exception ->
                if (exception is CancellationException) throw exception
                // A cancelled job is rethrown above, so it never records an error.
                _state.value = _state.value.copy(loading = false, error = exception.userMessage("دریافت آرشیو انجام نشد"))
            }
        }
    }
}
