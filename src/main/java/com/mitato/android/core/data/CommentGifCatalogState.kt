/*
 * Immutable snapshot published by CommentGifCatalog: page stays 0 until a first page loads, and
 * error holds a message for the user.
 */
package com.mitato.android.core.data

import com.mitato.android.core.model.CommentGif

data class CommentGifCatalogState(
    val items: List<CommentGif> = emptyList(),
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val page: Int = 0,
    val endReached: Boolean = false,
    val error: String? = null,
)
