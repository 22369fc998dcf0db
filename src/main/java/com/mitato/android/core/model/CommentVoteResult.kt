/*
 * Serializable vote outcome with like and dislike counts and the viewer's vote; SerialName maps
 * snake_case keys, and every field defaults when absent.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommentVoteResult(
    @SerialName("comment_id")
    val commentId: Int = 0,
    val likes: Int = 0,
    val dislikes: Int = 0,
    @SerialName("viewer_vote")
    val viewerVote: String = "",
)
