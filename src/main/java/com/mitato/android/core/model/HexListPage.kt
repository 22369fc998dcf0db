/*
 * Describes one decoded page of a list response, carrying either title cards or archive term
 * cards, plus a taxonomy name and pagination data.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding fills any absent key; outputType reads the
 * output_type key and falls back to posts.
 */
@Serializable
data class HexListPage(
    val id: Int = 0,
    val title: String = "",
    @SerialName("output_type") val outputType: String = "posts",
    val taxonomy: String = "",
    val items: List<TitleCard> = emptyList(),
    val terms: List<ArchiveTermCard> = emptyList(),
    val pagination: PageMeta = PageMeta()
)
