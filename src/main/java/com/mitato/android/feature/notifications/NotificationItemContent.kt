/*
 * Renders one notification row by looking up the item at the given index and building a remembered
 * open action that shares the dialog state. It then picks the card style from the selected tab.
 */
package com.mitato.android.feature.notifications

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mitato.android.core.model.AppMoreTarget
import com.mitato.android.core.model.NotificationItem

private class NotificationItemContent(
    private val items: List<NotificationItem>,
    private val viewModel: NotificationsViewModel,
    private val selectedTab: String,
    private val onNavigateTarget: (AppMoreTarget?) -> Unit,
    private val dialogItemState: MutableState<NotificationItem?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The keys make a new action whenever the view model, tab, item or callback changes.
        // dialogItemState is not a key, so a new state object on its own keeps the old action.
        val onOpen = remember(viewModel, selectedTab, item, onNavigateTarget) {
            NotificationOpenAction(
                viewModel = viewModel,
                selectedTab = selectedTab,
                item = item,
                onNavigateTarget = onNavigateTarget,
                dialogItemState = dialogItemState
            )
        }
        // Only the "fresh" tab gets the fresh card; every other tab string shows the message card.
        if (selectedTab == "fresh") {
            FreshNotificationCard(item = item, onClick = onOpen)
        } else {
            MessageNotificationCard(item = item, onClick = onOpen)
        }
    }
}
