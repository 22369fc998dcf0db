/*
 * Holds one serializable recommendation lane; fields missing from the input decode as empty
 * strings or lists.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TitleRecommendationLane(
    val type: String = "",
    val label: String = "",
    val items: List<TitleCard> = emptyList(),
)
