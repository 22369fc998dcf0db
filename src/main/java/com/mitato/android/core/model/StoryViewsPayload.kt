/*
 * Deserializes integer ids from the viewed_ids key, defaulting to an empty list.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoryViewsPayload(
    @SerialName("viewed_ids") val viewedIds: List<Int> = emptyList(),
)
