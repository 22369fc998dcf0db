package com.mitato.android.feature.profile

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveListLoadMoreCollector(
    private val itemCount: Int,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
    // Loads more once the last visible index is within 4 items of the end.
    override suspend fun emit(value: Int) {
        // With 20 items this fires from index 16; below 4 items, on every emission.
        if (value >= (itemCount - 4).coerceAtLeast(0)) onLoadMore()
    }
}
