/*
 * Handles a notification click by first marking the item read for the tab. It then passes the item
 * to onItemClick with the navigation callback and a lambda that puts the item into the shared
 * dialog state.
 */
package com.mitato.android.feature.notifications

import androidx.compose.runtime.MutableState
import com.mitato.android.core.model.AppMoreTarget
import com.mitato.android.core.model.NotificationItem

internal class NotificationOpenAction(
    private val viewModel: NotificationsViewModel,
    private val selectedTab: String,
    private val item: NotificationItem,
    private val onNavigateTarget: (AppMoreTarget?) -> Unit,
    private val dialogItemState: MutableState<NotificationItem?>
) : () -> Unit {
    override fun invoke() {
        viewModel.markRead(selectedTab, item)
        onItemClick(item, onNavigateTarget, { dialogItemState.value = item })
    }
}
