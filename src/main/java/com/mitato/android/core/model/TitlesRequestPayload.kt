/*
 * Serializable paging and filter request whose fields default to page 1 with 24 per page, writing
 * perPage, termId and hexListId as snake_case keys.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TitlesRequestPayload(
    val page: Int = 1,
    @SerialName("per_page") val perPage: Int = 24,
    val type: String = "",
    val taxonomy: String = "",
    @SerialName("term_id") val termId: Int = 0,
    @SerialName("hex_list_id") val hexListId: Int = 0
)
