/*
 * Serializable story id and viewed flag; absent keys decode to 0 and false.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoryViewMutationPayload(
    @SerialName("story_id") val storyId: Int = 0,
    val viewed: Boolean = false
)
