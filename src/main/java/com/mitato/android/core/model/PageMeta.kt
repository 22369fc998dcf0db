/*
 * Serializable paging counters; absent fields default to page 1 of 1, 20 per page, total 0, with
 * perPage read from the per_page key.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PageMeta(
    val page: Int = 1,
    @SerialName("per_page") val perPage: Int = 20,
    val total: Int = 0,
    val pages: Int = 1,
)
