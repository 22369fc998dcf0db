/*
 * Serializable navigation entry whose JSON uses snake_case icon keys and can hold further groups.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing icon_color decodes to the fixed hex default, and groups lets items and groups nest
 * recursively.
 */
@Serializable
data class SearchNavigationItem(
    val id: String = "",
    val title: String = "",
    @SerialName("icon_url")
    val iconUrl: String = "",
    @SerialName("icon_color")
    val iconColor: String = "#64748b",
    val target: AppMoreTarget = AppMoreTarget(),
    val groups: List<SearchNavigationGroup> = emptyList(),
)
