package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Reply to a comment. */
@Serializable
data class CommentReply(
    val id: Int = 0,
    @SerialName("parent_id") val parentId: Int = 0,
    @SerialName("user_id") val userId: Int = 0,
    val username: String = "",
    val author: String = "",
    val avatar: String = "",
    @SerialName("identity_badges") val identityBadges: List<IdentityBadge> = emptyList(),
    val content: String = "",
    val spoiler: Boolean = false,
    val gif: CommentGif? = null,
    val rating: Double = 0.0,
    val likes: Int = 0,
    val dislikes: Int = 0,
    @SerialName("reply_count") val replyCount: Int = 0,
    @SerialName("viewer_vote") val viewerVote: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
