/*
 * Requests the selected tab's next page when an emitted index comes near the end of the loaded
 * items.
 */
package com.mitato.android.feature.notifications

import kotlinx.coroutines.flow.FlowCollector

private class LoadMoreCollector(
    private val tabState: NotificationTabState,
    private val viewModel: NotificationsViewModel,
    private val selectedTab: String
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 items, indexes 16 and up trigger a request; with 3 items the threshold clamps to
        // 0.
        if (!tabState.endReached && !tabState.loadingMore && value >= (tabState.items.size - 4).coerceAtLeast(0)) {
            viewModel.loadMore(selectedTab)
        }
    }
}
