/*
 * Serializable flags sub, dub and legal, each false when absent from input.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EpisodeVariants(
    val sub: Boolean = false,
    val dub: Boolean = false,
    val legal: Boolean = false,
)
