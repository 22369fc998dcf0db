/*
 * One page of collection cards with its query, genre filter, genre options and paging data; every
 * property has a default, so absent keys still decode.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CollectionsPayload(
    @SerialName("root_id") val rootId: Int = 0,
    val title: String = "کالکشن\u200cها",
    val query: String = "",
    val genre: String = "",
    val items: List<CollectionCard> = emptyList(),
    val genres: List<CollectionGenre> = emptyList(),
    val pagination: PageMeta = PageMeta(),
)
