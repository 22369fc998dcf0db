/*
 * Immutable screen state for search, replaced wholesale through copy. The query field keeps the
 * raw typed text, and activeType starts at "all".
 */
package com.mitato.android.feature.search

import com.mitato.android.core.model.SearchFilterOption
import com.mitato.android.core.model.SearchNavigationPayload
import com.mitato.android.core.model.SearchPayload

/**
 * Each async load has its own loading and error fields, so failures stay independent.
 */
data class SearchUiState(
    val query: String = "",
    val activeType: String = "all",
    val filters: List<SearchFilterOption> = DEFAULT_SEARCH_FILTERS,
    val result: SearchPayload? = null,
    val navigation: SearchNavigationPayload? = null,
    val recents: List<String> = emptyList(),
    val loading: Boolean = false,
    val loadingNavigation: Boolean = false,
    val loadingMore: Boolean = false,
    val searchError: String? = null,
    val navigationError: String? = null,
)
