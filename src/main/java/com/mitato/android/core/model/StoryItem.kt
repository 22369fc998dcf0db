/*
 * Holds one story entry for kotlinx.serialization, with display text, image links, media details
 * and a target id and url.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys decode to their defaults, so a missing media_type becomes image.
 */
@Serializable
data class StoryItem(
    val id: Int = 0,
    val title: String = "",
    val subtitle: String = "",
    val thumb: String = "",
    val poster: String = "",
    @SerialName("media_type") val mediaType: String = "image",
    @SerialName("media_url") val mediaUrl: String = "",
    @SerialName("target_id") val targetId: Int = 0,
    @SerialName("target_url") val targetUrl: String = ""
)
