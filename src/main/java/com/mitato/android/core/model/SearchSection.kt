/*
 * Serializable titled group of SearchItem results, where any missing field decodes to an empty
 * value and layout defaults to "terms".
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchSection(
    val id: String = "",
    val title: String = "",
    val layout: String = "terms",
    val items: List<SearchItem> = emptyList()
)
