/*
 * Serializable body carrying a single integer vote, defaulting to zero.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VoteRequestPayload(
    val vote: Int = 0,
)
