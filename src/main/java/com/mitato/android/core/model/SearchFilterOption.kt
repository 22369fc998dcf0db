/*
 * Serializable search filter choice whose fields both have defaults, with id defaulting to "all".
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchFilterOption(
    val id: String = "all",
    val label: String = "همه"
)
