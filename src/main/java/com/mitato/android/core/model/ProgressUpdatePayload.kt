/*
 * Holds a post id and a saved flag, and missing JSON keys decode as 0 and false.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProgressUpdatePayload(
    @SerialName("post_id") val postId: Int = 0,
    val saved: Boolean = false
)
