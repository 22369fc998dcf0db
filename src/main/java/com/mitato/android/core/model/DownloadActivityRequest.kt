/*
 * Serializable request pairing a post id with a media key; neither field has a default, and they
 * are encoded as post_id and media_key.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DownloadActivityRequest(
    @SerialName("post_id")
    val postId: Int,
    @SerialName("media_key")
    val mediaKey: String,
)
