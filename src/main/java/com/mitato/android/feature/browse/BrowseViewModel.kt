package com.mitato.android.feature.browse

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.MitatoApplication
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BrowseViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = (application as MitatoApplication).container.contentRepository
    private val _state = MutableStateFlow(BrowseUiState())
    val state: StateFlow<BrowseUiState> = _state.asStateFlow()
    private var loadJob: Job? = null

    fun initialize(type: String) {
        // A repeat call for a type that already has a page loaded keeps the list; a new type, or
        // nothing loaded yet, starts over.
        if (_state.value.page > 0 && _state.value.type == type) return
        // A page still loading for the old list would land in the new one.
        loadJob?.cancel()
        _state.value = BrowseUiState(type = type)
        loadMore()
    }

    fun refresh() {
        val type = _state.value.type
        loadJob?.cancel()
        _state.value = BrowseUiState(type = type)
        loadMore()
    }

    fun loadMore() {
        val snapshot = _state.value
        // Only one request runs at a time, and none once the last page is known. After a failure,
        // only refresh clears the error and lets loading go on.
        if (snapshot.loading || snapshot.endReached || snapshot.error != null) return
        val nextPage = snapshot.page + 1
        _state.value = snapshot.copy(loading = true, error = null)
        loadJob = viewModelScope.launch {
            runCatching { repository.titles(snapshot.type, nextPage, perPage = 24) }
                .onSuccess { (items, meta) ->
                    // Merge with what is already shown, keeping the first card per id
                    val all = (_state.value.items + items).distinctBy { it.id }
                    val perPage = meta.perPage.coerceAtLeast(1)
                    // The list ends on an empty page, or on a short page once meta.pages is
                    // reached: with 24 per page and 3 pages, page 3 returning 10 items ends it.
                    _state.value = _state.value.copy(
                        items = all,
                        page = nextPage,
                        pages = meta.pages.coerceAtLeast(nextPage),
                        endReached = items.isEmpty() || meta.pages <= nextPage && items.size < perPage,
                        loading = false,
                        error = null,
                    )
                }
                .onFailure { err ->
                    // A cancelled load belongs to a list that is gone.
                    if (err is CancellationException) throw err
                    _state.value = _state.value.copy(
                        loading = false,
                        error = err.userMessage("دریافت آرشیو انجام نشد"),
                    )
                }
        }
    }
}
