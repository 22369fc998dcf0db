/*
 * Holds serializable rank and achievement counts, both defaulting to zero.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HonorsCounts(
    val rank: Int = 0,
    val achievement: Int = 0,
) {
    /**
     * Getter-only with no backing field, so it is recomputed and never serialized.
     */
    val total: Int get() = rank + achievement
}
