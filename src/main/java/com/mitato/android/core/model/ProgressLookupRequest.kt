/*
 * Pairs a post id and a media key, and neither has a default, so decoding needs both JSON keys.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProgressLookupRequest(@SerialName("post_id") val postId: Int, @SerialName("media_key") val mediaKey: String)
