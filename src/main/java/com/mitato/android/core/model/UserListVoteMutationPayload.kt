/*
 * Carries integer vote and comment counts for a list, decoded from or encoded to JSON by
 * kotlinx.serialization.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key list_id maps to listId, and any field missing from the input decodes as zero.
 */
@Serializable
data class UserListVoteMutationPayload(
    @SerialName("list_id") val listId: Int = 0,
    val vote: Int = 0,
    val likes: Int = 0,
    val dislikes: Int = 0,
    val total: Int = 0,
    val percent: Int = 0,
    val comments: Int = 0,
)
