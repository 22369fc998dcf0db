/*
 * Holds one content block decoded from JSON, with snake_case keys mapped to properties by
 * SerialName and a default for every property, so a payload that leaves out fields still decodes.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A payload of only {"id":"x"} decodes as a "carousel" block with layout "poster_3_2", limit 16,
 * empty lists and a null ad. Nothing here checks that the lists match the type.
 */
@Serializable
data class AppBlock(
    val id: String = "",
    @SerialName("unique_name") val uniqueName: String = "",
    val type: String = "carousel",
    val title: String = "",
    val layout: String = "poster_3_2",
    val limit: Int = 16,
    @SerialName("quick_layout") val quickLayout: String = "horizontal_buttons",
    @SerialName("show_more") val showMore: Boolean = false,
    @SerialName("target_screen") val targetScreen: String = "home",
    @SerialName("more_target") val moreTarget: AppMoreTarget = AppMoreTarget(),
    val placeholder: String = "",
    val items: List<TitleCard> = emptyList(),
    val stories: List<StoryItem> = emptyList(),
    @SerialName("user_lists") val userLists: List<UserListSummary> = emptyList(),
    val links: List<AppQuickLink> = emptyList(),
    val ad: AppAdvertisement? = null,
    val terms: List<ArchiveTermCard> = emptyList(),
)
