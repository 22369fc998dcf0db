/*
 * Holds the profile screen's state in one StateFlow and feeds two separate flows into it. One is a
 * debounced search that fills a short list of content cards. The other loads the first page of
 * cloud watch progress for a logged-in session. Search calls share a generation counter and a
 * single job, so each new query or clear cancels earlier work and lets late results be ignored.
 * Progress loading is guarded by loading and loaded flags, so repeated calls do not overlap unless
 * forced.
 */
package com.mitato.android.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.core.account.AccountRepository
import com.mitato.android.core.data.ContentRepository
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val account = AccountRepository(application)
    private val content = ContentRepository()
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state
    private var listSearchJob: Job? = null
    /**
     * Every search and clear increments this. A coroutine compares it with the value it captured
     * to tell whether it is still the latest request.
     */
    private var listSearchGeneration = 0L

    fun searchListItems(query: String) {
        val q = query.trim()
        // The counter is bumped before the job is cancelled, so even a job whose network call has
        // already returned will discard its result.
        val generation = ++listSearchGeneration
        listSearchJob?.cancel()
        _state.update {
            it.copy(
                listSearchQuery = query,
                listSearchResults = emptyList(),
                listSearchError = null,
            )
        }
        // Queries shorter than two characters after trimming, such as " a ", only reset the state
        // and start no request.
        if (q.length < 2) {
            _state.update { it.copy(listSearching = false, listSearchResults = emptyList()) }
            return
        }
        _state.update { it.copy(listSearching = true) }
        listSearchJob = viewModelScope.launch {
            // Waits 180 ms before searching, so fast typing cancels earlier jobs before they reach
            // the network.
            delay(180)
            runCatching { content.search(q, scope = "all", page = 1, limit = 8) }
                .onSuccess { payload ->
                    // Drop results of a search that was superseded or whose query has changed since.
                    if (generation != listSearchGeneration || _state.value.listSearchQuery.trim() != q) return@launch
                    // Merges the items of all sections, keeps only those with a card, drops
                    // repeated card ids and caps the list at eight. For example, two sections that
                    // both hold card 5 yield one entry.
                    val cards = payload.sections
                        .flatMap { it.items }
                        .mapNotNull { it.card }
                        .distinctBy { it.id }
                        .take(8)
                    _state.update { it.copy(listSearching = false, listSearchResults = cards, listSearchError = null) }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // A failure from an outdated search leaves the newer search's state untouched.
                    if (generation != listSearchGeneration) return@onFailure
                    _state.update {
                        it.copy(listSearching = false, listSearchError = userMessage(error, "جستجوی فیلم و سریال انجام نشد"))
                    }
                }
        }
    }

    fun clearListSearch() {
        // Clearing also advances the generation, so a pending search cannot refill the results
        // afterwards.
        listSearchGeneration++
        listSearchJob?.cancel()
        listSearchJob = null
        _state.update {
            it.copy(
                listSearching = false,
                listSearchQuery = "",
                listSearchResults = emptyList(),
                listSearchError = null,
            )
        }
    }

    fun loadProgress(force: Boolean = false) {
        val current = _state.value
        // Does nothing while logged out or while any progress load is already running.
        if (!current.session.loggedIn || current.progressLoading || current.progressLoadingMore) return
        // Once progress has loaded, only a forced call fetches it again.
        if (!force && current.progressLoaded) return

        _state.update { it.copy(progressLoading = true, progressError = null) }
        viewModelScope.launch {
            runCatching { account.cloudProgress(page = 1) }
                .onSuccess { (items, meta) ->
                    _state.update {
                        // Items are deduplicated by content id plus media key. Two items for
                        // content 7 with the same media key collapse to one, while different media
                        // keys for content 7 both stay.
                        it.copy(
                            progressItems = items.distinctBy { item -> "${item.content.id}:${item.progress.mediaKey}" },
                            progressPage = meta.page,
                            progressHasMore = meta.page >= meta.pages,
                            progressLoading = false,
                            progressLoaded = true,
                            progressError = null,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            progressLoading = false,
                            progressError = userMessage(error, "دریافت ادامه تماشا انجام نشد"),
                        )
                    }
                }
        }
    }

}
