/*
 * Holds one advertisement's image, pixel size and link; defaults make every field optional when
 * decoding.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AppAdvertisement(
    val id: Int = 0,
    val image: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val url: String = ""
)
