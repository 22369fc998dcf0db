/*
 * Serializable genre entry; both id and name default to empty strings.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CollectionGenre(
    val id: String = "",
    val name: String = "",
)
