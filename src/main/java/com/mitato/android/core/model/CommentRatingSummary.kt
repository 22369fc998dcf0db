/*
 * Serializable comment rating totals; absent fields decode as zero average and count.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentRatingSummary(
    val average: Double = 0.0,
    val count: Int = 0,
)
