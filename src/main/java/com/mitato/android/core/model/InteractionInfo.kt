/*
 * Holds serializable engagement figures: vote counts, a total, a percent and a comment count, plus
 * a user count and a list of user summaries for each of likes, favorites and comments.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks a key decodes to zero or an empty list. The six
 * snake_case keys map through SerialName, and the other five use the property names.
 */
@Serializable
data class InteractionInfo(
    val likes: Int = 0,
    val dislikes: Int = 0,
    val total: Int = 0,
    val percent: Int = 0,
    val comments: Int = 0,
    @SerialName("like_user_count")
    val likeUserCount: Int = 0,
    @SerialName("like_users")
    val likeUsers: List<EngagementUserSummary> = emptyList(),
    @SerialName("favorite_user_count")
    val favoriteUserCount: Int = 0,
    @SerialName("favorite_users")
    val favoriteUsers: List<EngagementUserSummary> = emptyList(),
    @SerialName("comment_user_count")
    val commentUserCount: Int = 0,
    @SerialName("comment_users")
    val commentUsers: List<EngagementUserSummary> = emptyList(),
)
