/*
 * Immutable paging state for a browse list, starting on the "movie" type with nothing loaded.
 */
package com.mitato.android.feature.browse

import com.mitato.android.core.model.TitleCard

data class BrowseUiState(
    val type: String = "movie",
    val items: List<TitleCard> = emptyList(),
    val page: Int = 0,
    val pages: Int = 1,
    val endReached: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
)
