/*
 * Holds one immutable snapshot of the collections screen, which CollectionDirectory replaces whole
 * through copy.
 */
package com.mitato.android.feature.collections

import com.mitato.android.core.model.CollectionCard
import com.mitato.android.core.model.CollectionGenre

/**
 * Page 0 means nothing has loaded yet; otherwise page is the last page that loaded successfully.
 */
data class CollectionDirectoryState(
    val title: String = "کالکشن‌ها",
    val query: String = "",
    val genre: String = "",
    val items: List<CollectionCard> = emptyList(),
    val genres: List<CollectionGenre> = emptyList(),
    val total: Int = 0,
    val page: Int = 0,
    val loading: Boolean = false,
    val endReached: Boolean = false,
    val error: String? = null,
)
