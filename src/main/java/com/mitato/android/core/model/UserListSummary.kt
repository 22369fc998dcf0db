package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A user's list of titles. Every field has a default, so a payload missing any key still decodes;
 * items may be empty in overviews, where covers and itemsCount describe the list instead.
 */
@Serializable
data class UserListSummary(
    val id: Int = 0,
    val title: String = "",
    val visibility: String = "public",
    val items: List<TitleCard> = emptyList(),
    @SerialName("items_count") val itemsCount: Int = 0,
    @SerialName("item_counts") val itemCounts: UserListItemCounts = UserListItemCounts(),
    val covers: List<String> = emptyList(),
    @SerialName("owner_id") val ownerId: Int = 0,
    @SerialName("owner_name") val ownerName: String = "",
    @SerialName("owner_username") val ownerUsername: String = "",
    @SerialName("owner_avatar") val ownerAvatar: String = "",
    @SerialName("owner_badges") val ownerBadges: List<IdentityBadge> = emptyList(),
    val interaction: InteractionInfo = InteractionInfo(),
    val viewer: ViewerInfo = ViewerInfo(),
)
