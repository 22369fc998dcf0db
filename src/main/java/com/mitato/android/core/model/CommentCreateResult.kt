/*
 * Serializable record of a new comment's id, status, approval flag, counts and user summaries,
 * read from snake_case JSON keys.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode to 0, "pending", false or an
 * empty list instead of failing.
 */
@Serializable
data class CommentCreateResult(
    @SerialName("comment_id") val commentId: Int = 0,
    val status: String = "pending",
    val approved: Boolean = false,
    val comments: Int = 0,
    @SerialName("comment_user_count") val commentUserCount: Int = 0,
    @SerialName("comment_users") val commentUsers: List<EngagementUserSummary> = emptyList(),
)
