/*
 * Holds the browse screen's state for one archive query: the loaded cards or terms, paging
 * progress, the loading flag and any error.
 */
package com.mitato.android.feature.browse

import com.mitato.android.core.model.ArchiveTermCard
import com.mitato.android.core.model.TitleCard

data class ArchiveUiState(
    val query: ArchiveQuery = ArchiveQuery(),
    val items: List<TitleCard> = emptyList(),
    val terms: List<ArchiveTermCard> = emptyList(),
    val outputType: String = "posts",
    val resolvedTitle: String = "",
    val page: Int = 0,
    val pages: Int = 1,
    val endReached: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null
) {
    /**
     * Counts whichever list is shown: terms when outputType is "terms", otherwise items.
     */
    val itemCount: Int get() = if (outputType == "terms") terms.size else items.size
}
