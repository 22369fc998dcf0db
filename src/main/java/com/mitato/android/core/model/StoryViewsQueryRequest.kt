/*
 * Serializes a list of integer ids under the ids key, empty by default.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class StoryViewsQueryRequest(
    val ids: List<Int> = emptyList(),
)
