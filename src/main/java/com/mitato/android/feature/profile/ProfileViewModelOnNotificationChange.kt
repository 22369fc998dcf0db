package com.mitato.android.feature.profile

import com.mitato.android.core.notifications.NotificationChange

internal suspend fun ProfileViewModel.onNotificationChange(change: NotificationChange) {
    // The change itself is ignored; counts refresh only while logged in.
    if (_state.value.session.loggedIn) refreshNotificationCounts()
}
