/*
 * Serializable data that carries a title and a list of search navigation items.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

/**
 * Defaults fill in any fields missing during decoding.
 */
@Serializable
data class SearchNavigationPayload(
    val title: String = "کاوش در هکس دانلود",
    val items: List<SearchNavigationItem> = emptyList()
)
