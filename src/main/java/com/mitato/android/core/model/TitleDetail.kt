/*
 * Holds the full detail record of one title as decoded with kotlinx.serialization, and reduces it
 * to a TitleCard through asCard for screens that need only summary fields. asCard copies identity,
 * artwork, genres, flags, notice and badge straight across and derives country and hexScore. It
 * leaves out detail-only data such as synopsis, cast, trailer, recommendations, ads and viewer.
 * The class holds no mutable state, so each asCard call builds a new card from the current field
 * values.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes. Strings fall back to
 * empty, lists to empty, flags to false, id and downloadOptionCount to zero, and type to "movie".
 * Only imdb and collection become null when absent. Nested objects such as trailer, interaction
 * and viewer are built from their no-arg constructors, so they are never null. SerialName maps the
 * snake_case JSON keys onto the camelCase properties.
 */
@Serializable
data class TitleDetail(
    @SerialName("media_version") val mediaVersion: String = "",
    val id: Int = 0,
    val type: String = "movie",
    @SerialName("title_fa") val titleFa: String = "",
    @SerialName("title_en") val titleEn: String = "",
    val year: String = "",
    val poster: String = "",
    val backdrop: String = "",
    val logo: String = "",
    val genres: List<TermRef> = emptyList(),
    val imdb: Double? = null,
    @SerialName("has_dub") val hasDub: Boolean = false,
    @SerialName("has_hardsub") val hasHardSub: Boolean = false,
    @SerialName("is_iranian") val isIranian: Boolean = false,
    @SerialName("purchase_required") val purchaseRequired: Boolean = false,
    @SerialName("coming_soon") val isComingSoon: Boolean = false,
    @SerialName("social_links") val socialLinks: List<AppSocialLink> = emptyList(),
    val badge: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    val url: String = "",
    val synopsis: String = "",
    val notice: String = "",
    @SerialName("country_text") val countryText: String = "",
    val countries: List<TermRef> = emptyList(),
    val years: List<TermRef> = emptyList(),
    val runtime: String = "",
    val quality: String = "",
    @SerialName("age_rating") val ageRating: String = "",
    val language: String = "",
    val writers: String = "",
    val producer: String = "",
    val actors: List<PersonRef> = emptyList(),
    val directors: List<PersonRef> = emptyList(),
    val trailer: TrailerInfo = TrailerInfo(),
    val interaction: InteractionInfo = InteractionInfo(),
    @SerialName("download_option_count") val downloadOptionCount: Int = 0,
    val collection: TitleCollection? = null,
    val recommendations: TitleRecommendations = TitleRecommendations(),
    val ads: TitleAds = TitleAds(),
    val viewer: ViewerInfo = ViewerInfo()
) {
    // Country comes from the first entry of countries and falls back to countryText when the list
    // is empty. hexScore is null unless interaction.total is above zero, so a title with no
    // votes carries no rating instead of a zero percent.
    fun asCard() = TitleCard(
        id = id,
        type = type,
        titleFa = titleFa,
        titleEn = titleEn,
        year = year,
        poster = poster,
        backdrop = backdrop,
        logo = logo,
        genres = genres,
        country = countries.firstOrNull()?.name ?: countryText,
        imdb = imdb,
        hexScore = interaction.percent.takeIf { interaction.total > 0 },
        ageRating = ageRating,
        notice = notice,
        hasDub = hasDub,
        hasHardSub = hasHardSub,
        isIranian = isIranian,
        badge = badge,
        updatedAt = updatedAt
    )
}
