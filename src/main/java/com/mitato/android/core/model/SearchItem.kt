/*
 * Serializable record of one item's id, text fields, and optional nested card and target objects.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to zero, empty text or null.
 */
@Serializable
data class SearchItem(
    val id: Int = 0, val kind: String = "", val type: String = "", val label: String = "",
    val title: String = "", val subtitle: String = "", val image: String = "", val taxonomy: String = "", val url: String = "",
    val card: TitleCard? = null, val target: AppMoreTarget? = null,
)
