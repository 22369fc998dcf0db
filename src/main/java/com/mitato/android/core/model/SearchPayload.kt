/*
 * Describes one page of search results decoded from JSON: requested and effective type, filters,
 * sections, paging state and error details.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that omits a key still decodes, to an empty or initial
 * value, instead of failing.
 */
@Serializable
data class SearchPayload(
    val query: String = "",
    val type: String = "all",
    @SerialName("effective_type")
    val effectiveType: String = "all",
    val filters: List<SearchFilterOption> = emptyList(),
    val sections: List<SearchSection> = emptyList(),
    val page: Int = 1,
    @SerialName("has_more")
    val hasMore: Boolean = false,
    @SerialName("next_page")
    val nextPage: Int? = null,
    @SerialName("error_code")
    val errorCode: String = "",
    @SerialName("error_message")
    val errorMessage: String = ""
)
