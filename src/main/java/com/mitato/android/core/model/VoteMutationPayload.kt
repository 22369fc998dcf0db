/*
 * Holds a post's vote counts, total, percent and liked-user summaries as serializable data.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON keys decode as zero or an empty list.
 */
@Serializable
data class VoteMutationPayload(
    @SerialName("post_id") val postId: Int = 0,
    val vote: Int = 0,
    val likes: Int = 0,
    val dislikes: Int = 0,
    val total: Int = 0,
    val percent: Int = 0,
    @SerialName("like_user_count") val likeUserCount: Int = 0,
    @SerialName("like_users") val likeUsers: List<EngagementUserSummary> = emptyList(),
)
