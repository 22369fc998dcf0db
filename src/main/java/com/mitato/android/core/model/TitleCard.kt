/*
 * Holds one title's summary for kotlinx.serialization, with @SerialName mapping snake_case keys
 * onto camelCase properties.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes: empty string, false, empty
 * list, 0 for id, "movie" for type. imdb, hexScore and top250Rank default to null, so an absent
 * value differs from zero.
 */
@Serializable
data class TitleCard(
    val id: Int = 0,
    val type: String = "movie",
    @SerialName("title_fa") val titleFa: String = "",
    @SerialName("title_en") val titleEn: String = "",
    val year: String = "",
    val poster: String = "",
    val backdrop: String = "",
    val logo: String = "",
    val genres: List<TermRef> = emptyList(),
    val country: String = "",
    val imdb: Double? = null,
    @SerialName("hex_score") val hexScore: Int? = null,
    @SerialName("age_rating") val ageRating: String = "",
    val notice: String = "",
    @SerialName("has_dub") val hasDub: Boolean = false,
    @SerialName("has_hardsub") val hasHardSub: Boolean = false,
    @SerialName("is_iranian") val isIranian: Boolean = false,
    val badge: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("top250_rank") val top250Rank: Int? = null,
)
