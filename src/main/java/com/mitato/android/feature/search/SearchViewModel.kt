package com.mitato.android.feature.search

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.MitatoApplication
import com.mitato.android.core.model.SearchFilterOption
import com.mitato.android.core.model.SearchPayload
import com.mitato.android.core.network.userMessage
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

private const val RECENTS_SEPARATOR = "\u001F"

internal val DEFAULT_SEARCH_FILTERS = listOf(
    SearchFilterOption("all", "همه"),
    SearchFilterOption("movie", "فیلم"),
    SearchFilterOption("series", "سریال"),
    SearchFilterOption("collections", "کالکشن"),
    SearchFilterOption("people", "بازیگر"),
    SearchFilterOption("terms", "ژانر"),
)

/**
 * Default filter ids; the linked set keeps declared order, "all" first.
 */
internal val ALLOWED_SEARCH_TYPES = DEFAULT_SEARCH_FILTERS.mapTo(linkedSetOf()) { it.id }

/**
 * ViewModel of the Search feature.
 *
 * Holds the state of the search screen: query + active type + results +
 * pagination + recents + navigation. The Compose UI renders [SearchUiState];
 * every user intent is a method here.
 *
 * Query semantics:
 *   * `onQuery` (typing) debounces 320 ms; only a change of the trimmed
 *     query cancels in-flight searches, clears stale results and bumps a new
 *     request generation — late results of the previous query can never win.
 *   * an empty trimmed query resets the active type to "all"; an empty/short
 *     query clears the result and resets request state.
 *   * `state.query` stores the user's exact raw value so every keystroke
 *     renders immediately; all network calls use the trimmed query.
 *   * every async write re-checks its request generation AND the current
 *     query/type before mutating state (stale-response guard).
 *   * the generation is claimed synchronously, the search itself runs inside
 *     `viewModelScope.launch`.
 *
 * Recent searches are a device-local list inside the private
 * SharedPreferences file "mitato_search".
 */
class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = (application as MitatoApplication).container.contentRepository
    private val prefs = application.getSharedPreferences("mitato_search", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(SearchUiState(recents = loadRecents()))
    val state: StateFlow<SearchUiState> = _state.asStateFlow()

    private var navigationJob: Job? = null
    private var searchJob: Job? = null
    private var loadMoreJob: Job? = null
    private var searchGeneration = 0L

    init {
        loadNavigation()
    }

    /**
     * Every keystroke renders immediately (`state.query` keeps the raw field
     * value). Only the trimmed query drives requests: an edit that only adds
     * or removes surrounding spaces never debounces, cancels or reloads
     * anything. A genuine trimmed `< 2` value resets request state and
     * leaves recents/navigation untouched.
     */
    fun onQuery(value: String) {
        // Input is capped at 120 characters, so a pasted 150-character text keeps its first 120.
        val normalized = value.take(120)
        val trimmed = normalized.trim()

        // A change in surrounding spaces only updates the text. Typing "abc " after "abc" does not
        // cancel or refetch.
        if (trimmed == _state.value.query.trim()) {
            _state.value = _state.value.copy(query = normalized)
            return
        }

        cancelSearchRequests()
        searchGeneration += 1
        val generation = searchGeneration

        _state.value = _state.value.copy(
            query = normalized,
            activeType = if (trimmed.isEmpty()) "all" else _state.value.activeType,
            loading = false,
            loadingMore = false,
            searchError = null,
            result = null,
        )

        // A one-character query still clears the old results, but no request is made.
        if (trimmed.length < 2) return

        // The type is captured now. A type change inside the 320 ms bumps the generation, so this
        // search is dropped.
        val type = _state.value.activeType
        searchJob = viewModelScope.launch {
            delay(320)
            executeSearch(
                query = trimmed,
                type = type,
                page = 1,
                append = false,
                generation = generation,
            )
        }
    }

    fun selectType(type: String) {
        // The type is trimmed and lowercased, and anything outside ALLOWED_SEARCH_TYPES becomes
        // "all".
        val cleanType = type.trim().lowercase(Locale.ROOT).takeIf { it in ALLOWED_SEARCH_TYPES } ?: "all"
        // Picking the type that is already active does nothing, so it never reloads.
        if (_state.value.activeType == cleanType) return
        cancelSearchRequests()
        searchGeneration += 1
        val generation = searchGeneration
        val query = _state.value.query.trim()
        _state.value = _state.value.copy(
            activeType = cleanType,
            loading = false,
            loadingMore = false,
            searchError = null,
            result = null,
        )
        if (query.length >= 2) {
            searchJob = viewModelScope.launch {
                executeSearch(query, cleanType, 1, false, generation)
            }
        }
    }

    /**
     * Clears the query text and resets the active type to "all".
     * Invalidates every in-flight request and bumps the generation so a late
     * response can never repopulate the cleared screen. Recents/navigation
     * are untouched.
     */
    fun clearQuery() {
        cancelSearchRequests()
        searchGeneration += 1
        _state.value = _state.value.copy(
            query = "",
            activeType = "all",
            loading = false,
            loadingMore = false,
            searchError = null,
            result = null,
        )
    }

    fun submit() {
        val query = _state.value.query.trim()
        if (query.length < 2) return
        // Unlike onQuery, submit always refetches, even when the query is unchanged.
        saveRecent(query)
        cancelSearchRequests()
        searchGeneration += 1
        val generation = searchGeneration
        val type = _state.value.activeType
        searchJob = viewModelScope.launch {
            executeSearch(query, type, 1, false, generation)
        }
    }

    fun rememberCurrentQuery() {
        val query = _state.value.query.trim()
        if (query.length >= 2) saveRecent(query)
    }

    fun loadMore() {
        val current = _state.value.result ?: return
        val nextPage = current.nextPage ?: return
        // The loadingMore check stops a second page request while one is already running.
        if (!current.hasMore || _state.value.loadingMore) return
        val query = _state.value.query.trim()
        if (query.length < 2) return
        val type = _state.value.activeType
        // Load-more reuses the current generation instead of claiming a new one. A new query,
        // type, clear, submit or retry bumps the generation, which makes this page stale.
        val generation = searchGeneration
        loadMoreJob?.cancel()
        loadMoreJob = viewModelScope.launch {
            executeSearch(query, type, nextPage, true, generation)
        }
    }

    fun retry() {
        val query = _state.value.query.trim()
        if (query.length >= 2) {
            cancelSearchRequests()
            searchGeneration += 1
            val generation = searchGeneration
            val type = _state.value.activeType
            searchJob = viewModelScope.launch {
                executeSearch(query, type, 1, false, generation)
            }
        } else {
            // A query shorter than 2 characters has no search to retry, so retry reloads
            // navigation instead.
            loadNavigation(force = true)
        }
    }

    private fun loadNavigation(force: Boolean = false) {
        // Navigation loads only once unless forced by retry.
        if (!force && _state.value.navigation != null) return
        navigationJob?.cancel()
        navigationJob = viewModelScope.launch {
            _state.value = _state.value.copy(loadingNavigation = true, navigationError = null)
            runCatching { repository.navigation() }
                .onSuccess { payload ->
                    _state.value = _state.value.copy(
                        navigation = payload,
                        loadingNavigation = false,
                        navigationError = null,
                    )
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    _state.value = _state.value.copy(
                        loadingNavigation = false,
                        navigationError = error.userMessage("دریافت بخش کاوش انجام نشد."),
                    )
                }
        }
    }

    private suspend fun executeSearch(
        query: String,
        type: String,
        page: Int,
        append: Boolean,
        generation: Long,
    ) {
        // The query, type or generation may have changed between launch and start, so check before
        // showing a spinner.
        if (!isCurrentRequest(query, type, generation)) return
        _state.value = if (append) {
            _state.value.copy(loadingMore = true, searchError = null)
        } else {
            _state.value.copy(loading = true, loadingMore = false, searchError = null)
        }

        runCatching { repository.search(query = query, type = type, page = page, limit = 6) }
            .onSuccess { payload ->
                if (!isCurrentRequest(query, type, generation)) return@onSuccess
                val merged = if (append) mergePayload(_state.value.result, payload) else payload
                // Only allowed ids with a visible label are kept. If none remain, the previous
                // filters stay rather than emptying the bar.
                val filters = payload.filters
                    .filter { it.id in ALLOWED_SEARCH_TYPES && it.label.isNotBlank() }
                    .ifEmpty { _state.value.filters }
                _state.value = _state.value.copy(
                    result = merged,
                    filters = filters,
                    loading = false,
                    loadingMore = false,
                    searchError = null,
                )
            }
            .onFailure { error ->
                if (error is CancellationException) throw error
                // Cancellation is rethrown just above, so a cancelled search never shows an error.
                // A stale failure is dropped like a stale success.
                if (!isCurrentRequest(query, type, generation)) return@onFailure
                _state.value = _state.value.copy(
                    loading = false,
                    loadingMore = false,
                    searchError = error.userMessage("جستجو انجام نشد. دوباره تلاش کن."),
                )
            }
    }

    private fun isCurrentRequest(query: String, type: String, generation: Long): Boolean {
        return generation == searchGeneration &&
            _state.value.query.trim() == query &&
            _state.value.activeType == type
    }

    private fun cancelSearchRequests() {
        searchJob?.cancel()
        loadMoreJob?.cancel()
        searchJob = null
        loadMoreJob = null
    }

    private fun mergePayload(current: SearchPayload?, incoming: SearchPayload): SearchPayload {
        if (current == null) return incoming
        val existingSections = current.sections.associateBy { it.id }.toMutableMap()
        incoming.sections.forEach { section ->
            existingSections[section.id] = existingSections[section.id]?.let { existing ->
                val merged = (existing.items + section.items).distinctBy { "${it.kind}:${it.type}:${it.id}" }
                existing.copy(items = merged)
            } ?: section
        }
        // Keeps sections in their existing order, then appends sections first seen in this page.
        // Removing each matched id from the map stops it being added twice.
        return current.copy(
            sections = current.sections.mapNotNull { existingSections.remove(it.id) } + existingSections.values,
            page = incoming.page,
            hasMore = incoming.hasMore,
            nextPage = incoming.nextPage,
            errorCode = incoming.errorCode,
            errorMessage = incoming.errorMessage,
        )
    }

    private fun loadRecents(): List<String> {
        return prefs.getString("recents", "")
            .orEmpty()
            .split(RECENTS_SEPARATOR)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(8)
    }

    private fun saveRecent(query: String) {
        // Whitespace runs collapse to one space: "a   b" is saved as "a b".
        val clean = query.replace(Regex("\\s+"), " ").trim().takeIf { it.length >= 2 } ?: return
        val current = _state.value.recents
        // Newest first, with case-insensitive dedupe and at most 8 entries. With ["Abc", "x"],
        // saving "abc" gives ["abc", "x"].
        val next = (listOf(clean) + current.filterNot { it.equals(clean, ignoreCase = true) })
            .take(8)
        prefs.edit().putString("recents", next.joinToString(RECENTS_SEPARATOR)).apply()
        _state.value = _state.value.copy(recents = next)
    }
}
