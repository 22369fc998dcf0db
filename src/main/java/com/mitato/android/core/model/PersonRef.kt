/*
 * Serializable person reference whose defaulted fields let decoding skip absent keys.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PersonRef(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    val image: String = ""
)
