/*
 * Carries a list id, a post id and an added flag under snake_case JSON keys; absent keys decode as
 * 0 or false.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserListMutationPayload(
    @SerialName("list_id") val listId: Int = 0,
    @SerialName("post_id") val postId: Int = 0,
    val added: Boolean = false,
)
