/*
 * A serializable section that holds an id, a title, a layout key and a list of title cards.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that leaves any field out.
 */
@Serializable
data class HomeSection(
    val id: String = "",
    val title: String = "",
    val layout: String = "poster_3_2",
    val items: List<TitleCard> = emptyList(),
)
