/*
 * Holds the whole notifications screen state: a NotificationTabState for each of three tabs, the
 * counts, loading flags for counts and mutations, and a message.
 */
package com.mitato.android.feature.notifications

import com.mitato.android.core.model.NotificationCounts

data class NotificationsUiState(
    val fresh: NotificationTabState = NotificationTabState(),
    val publicMessages: NotificationTabState = NotificationTabState(),
    val personal: NotificationTabState = NotificationTabState(),
    val counts: NotificationCounts = NotificationCounts(),
    val countsLoading: Boolean = false,
    val mutationLoading: Boolean = false,
    val message: String? = null
)
