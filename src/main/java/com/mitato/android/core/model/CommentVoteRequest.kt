/*
 * Serializable vote payload whose single string field has no default, so decoding requires it.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentVoteRequest(
    val vote: String,
)
