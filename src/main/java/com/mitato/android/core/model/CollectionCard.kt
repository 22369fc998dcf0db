/*
 * Serializable collection summary; every field has a zero or empty default, so missing keys still
 * decode.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CollectionCard(
    val id: Int = 0,
    val name: String = "",
    val count: Int = 0,
    val image: String = "",
)
