/*
 * Paging parameters default to page 1 with 24 items, and perPage is serialized under the per_page
 * key.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountPageRequest(
    val page: Int = 1,
    @SerialName("per_page")
    val perPage: Int = 24,
)
