/*
 * Serializable collections query of search text, genre and paging, with page size sent as
 * per_page.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CollectionsRequest(
    val q: String = "",
    val genre: String = "",
    val page: Int = 1,
    @SerialName("per_page") val perPage: Int = 24
)
