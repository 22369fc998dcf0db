/*
 * A named, linked group of title cards; every field has a default, so missing JSON keys still
 * decode.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TitleCollection(
    val id: Int = 0,
    val name: String = "",
    val url: String = "",
    val items: List<TitleCard> = emptyList(),
)
