/*
 * Describes whether comment GIFs are allowed, as serializable data whose defaults fill in any keys
 * missing from decoded input.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing allowed key decodes as false.
 */
@Serializable
data class CommentGifAccess(
    val allowed: Boolean = false,
    val code: String = "",
    val message: String = "",
    val mode: String = "logged_in",
    @SerialName("required_ranks") val requiredRanks: List<String> = emptyList(),
)
