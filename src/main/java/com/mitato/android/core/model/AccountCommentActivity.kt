/*
 * Carries one comment record with its post, parent, vote and reply counts, mapping snake_case JSON
 * keys through SerialName for kotlinx.serialization.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to zero, empty text, false, a null gif, a
 * default AppMoreTarget, or the content type movie.
 */
@Serializable
data class AccountCommentActivity(
    val id: Int = 0,
    @SerialName("post_id") val postId: Int = 0,
    @SerialName("post_title") val postTitle: String = "",
    @SerialName("parent_id") val parentId: Int = 0,
    val content: String = "",
    val gif: CommentGif? = null,
    val status: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("content_type") val contentType: String = "movie",
    @SerialName("relative_time") val relativeTime: String = "",
    val spoiler: Boolean = false,
    val likes: Int = 0,
    val dislikes: Int = 0,
    @SerialName("reply_count") val replyCount: Int = 0,
    val url: String = "",
    val destination: AppMoreTarget = AppMoreTarget(),
)
