/*
 * Holds one tab's list and paging state. LoadMoreCollector reads items, endReached and loadingMore
 * from it to decide whether to request another page.
 */
package com.mitato.android.feature.notifications

import com.mitato.android.core.model.NotificationItem

data class NotificationTabState(
    val items: List<NotificationItem> = emptyList(),
    val page: Int = 0,
    val endReached: Boolean = false,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val loaded: Boolean = false,
    val error: String? = null
)
