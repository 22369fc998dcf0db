/*
 * Serializable group of navigation items; omitted JSON fields decode to the declared defaults.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchNavigationGroup(
    val id: String = "",
    val title: String = "",
    val items: List<SearchNavigationItem> = emptyList(),
)
