package com.mitato.android.feature.profile

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveGridLoadMoreCollector(
    private val itemCount: Int,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
    // Loads more once the last visible index is within 6 items of the end.
    override suspend fun emit(value: Int) {
        // With 20 items this fires from index 14; below 6 items, on every emission.
        if (value >= (itemCount - 6).coerceAtLeast(0)) onLoadMore()
    }
}
