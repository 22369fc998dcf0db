/*
 * Holds one decoded page of comments with paging, rating summary, GIF access and a focused comment
 * id.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys still decode.
 */
@Serializable
data class CommentsPayload(
    @SerialName("focus_comment_id") val focusCommentId: Int = 0,
    val items: List<CommentItem> = emptyList(),
    val pagination: PageMeta = PageMeta(),
    @SerialName("rating_summary") val ratingSummary: CommentRatingSummary = CommentRatingSummary(),
    @SerialName("gif_access") val gifAccess: CommentGifAccess = CommentGifAccess(),
)
