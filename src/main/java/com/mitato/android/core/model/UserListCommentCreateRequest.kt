/*
 * Serializable comment payload with required content; parent_id and gif_id use snake_case keys and
 * default to 0.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserListCommentCreateRequest(
    val content: String,
    @SerialName("parent_id") val parentId: Int = 0,
    @SerialName("gif_id") val gifId: Int = 0,
)
