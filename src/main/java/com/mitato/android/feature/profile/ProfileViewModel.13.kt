/*
 * Keeps the signed-in user's watch progress and viewing history as paged lists in a single
 * observable state, loading them from the account repository. Every load reads the current state,
 * returns early if a load is running, the user is signed out or the end is reached, sets a loading
 * flag, then fetches in viewModelScope. Successful pages are merged with duplicates dropped.
 * Failures clear the flag and set an error or message.
 */
package com.mitato.android.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.core.account.AccountRepository
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    application: Application,
    private val account: AccountRepository,
) : AndroidViewModel(application) {

    /**
     * Updates go through update on this flow, so a result landing after another change copies the
     * newest state instead of overwriting it.
     */
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state

    fun loadMoreProgress() {
        val current = _state.value
        // Only runs after a first progress load has set progressLoaded, and never while another
        // progress request is running.
        if (!current.session.loggedIn || !current.progressLoaded || current.progressLoading || current.progressLoadingMore || current.progressEndReached) return
        val nextPage = current.progressPage + 1
        // The flag is set before launching, so a second call before the result arrives hits the
        // guard and returns.
        _state.update { it.copy(progressLoadingMore = true) }
        viewModelScope.launch {
            // distinctBy keeps the first occurrence, so an item already listed wins over a
            // repeated one from the new page. On failure progressPage is unchanged, so the next
            // call asks for the same page again.
            runCatching { account.cloudProgress(nextPage) }
                .onSuccess { (items, meta) ->
                    _state.update { next ->
                        next.copy(
                            progressLoadingMore = false,
                            // Items are unique per content id and media key
                            cloudProgress = (next.cloudProgress + items).distinctBy { "${it.content.id}:${it.progress.mediaKey}" },
                            progressPage = meta.page,
                            progressEndReached = meta.page >= meta.pages,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(progressLoadingMore = false, message = e.userMessage("دریافت ادامه فهرست تماشا انجام نشد")) } }
        }
    }

    fun loadHistory(force: Boolean = false) {
        val current = _state.value
        // With force, a loaded history is fetched again from page 1, but not while a page is
        // loading.
        if (!current.session.loggedIn || current.historyLoading || current.historyLoadingMore || (!force && current.historyLoaded)) return
        _state.update { it.copy(historyLoading = true, historyError = null) }
        viewModelScope.launch {
            // The first page replaces the list instead of appending; meta.page 3 of pages 3 marks
            // the end.
            runCatching { account.history(page = 1) }
                .onSuccess { (items, meta) ->
                    _state.update {
                        it.copy(
                            historyLoading = false,
                            history = items.distinctBy { item -> "${item.content.id}:${item.history.mediaKey}" },
                            historyPage = meta.page,
                            historyEndReached = meta.page >= meta.pages,
                            historyLoaded = true,
                            historyError = null,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(historyLoading = false, historyError = e.userMessage("دریافت تاریخچه انجام نشد")) } }
        }
    }

    fun loadMoreHistory() {
        val current = _state.value
        // Failures here set message, not historyError, so a list already shown stays on screen.
        if (!current.session.loggedIn || !current.historyLoaded || current.historyLoading || current.historyLoadingMore || current.historyEndReached) return
        val nextPage = current.historyPage + 1
        _state.update { it.copy(historyLoadingMore = true) }
        viewModelScope.launch {
            runCatching { account.history(nextPage) }
                .onSuccess { (items, meta) ->
                    _state.update { next ->
                        next.copy(
                            historyLoadingMore = false,
                            history = (next.history + items).distinctBy { "${it.content.id}:${it.history.mediaKey}" },
                            historyPage = meta.page,
                            historyEndReached = meta.page >= meta.pages,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(historyLoadingMore = false, message = e.userMessage("دریافت ادامه تاریخچه انجام نشد")) } }
        }
    }

}
