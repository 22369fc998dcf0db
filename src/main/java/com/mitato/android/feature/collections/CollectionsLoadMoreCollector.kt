package com.mitato.android.feature.collections

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each qualifying emission calls loadMore again. With 20 items, index 17 or later triggers, and an
 * empty list never does.
 */
private class CollectionsLoadMoreCollector(
    private val viewModel: CollectionsViewModel,
    private val state: State<CollectionDirectoryState>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Request the next page once the visible index gets within three items of the end.
        if (
            state.value.items.isNotEmpty() &&
                value >= state.value.items.size - 3
        ) { viewModel.loadMore() }
    }
}
