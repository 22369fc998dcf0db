package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A GIF attached to a comment or offered by the picker. The preview fields describe a lighter
 * rendition; zero sizes mean unknown, and readers then fall back to width and height.
 */
@Serializable
data class CommentGif(
    val id: Int = 0,
    val url: String = "",
    @SerialName("media_type") val mediaType: String = "",
    val label: String = "",
    val width: Int = 0,
    val height: Int = 0,
    @SerialName("preview_url") val previewUrl: String = "",
    @SerialName("preview_fallback_url") val previewFallbackUrl: String = "",
    @SerialName("preview_width") val previewWidth: Int = 0,
    @SerialName("preview_height") val previewHeight: Int = 0,
)
