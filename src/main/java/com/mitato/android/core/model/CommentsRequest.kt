/*
 * Paging parameters for a comments request, serialized with snake_case keys.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults: page 1, 20 items, comment id 0.
 */
@Serializable
data class CommentsRequest(
    val page: Int = 1,
    @SerialName("per_page") val perPage: Int = 20,
    @SerialName("comment_id") val commentId: Int = 0,
)
