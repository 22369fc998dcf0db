/*
 * Create-list request body; itemIds serializes as item_ids, and visibility defaults to public.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserListCreateRequest(
    val title: String,
    val visibility: String = "public",
    @SerialName("item_ids") val itemIds: List<Int>,
)
