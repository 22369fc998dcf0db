/*
 * Wraps the serializable list of recommendation lanes, which decodes to an empty list when absent.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TitleRecommendations(
    val lanes: List<TitleRecommendationLane> = emptyList(),
)
