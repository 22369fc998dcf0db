/*
 * Serializable search query whose type, page and limit default to "all", 1 and 6 when omitted.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchRequestPayload(
    val q: String,
    val type: String = "all",
    val page: Int = 1,
    val limit: Int = 6
)
