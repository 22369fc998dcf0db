package com.mitato.android.core.model

import kotlinx.serialization.Serializable

/** Honor items with their counts (ranks + achievements). */
@Serializable
data class HonorsPayload(
    val items: List<HonorItem> = emptyList(),
    val counts: HonorsCounts = HonorsCounts(),
)
