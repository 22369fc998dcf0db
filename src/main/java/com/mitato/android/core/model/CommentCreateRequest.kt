/*
 * Serializable body for creating a comment; omitted parent and gif ids default to zero, rating to
 * 0.0.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommentCreateRequest(
    val content: String,
    @SerialName("parent_id") val parentId: Int = 0,
    val spoiler: Boolean = false,
    @SerialName("gif_id") val gifId: Int = 0,
    val rating: Double = 0.0
)
