/*
 * Marks the notification that started a launch as read through the application container's
 * notification repository, keyed by the launch's tab and notification id;
 * NotificationLaunchSync.markRead only forwards to the private helper.
 */
package com.mitato.android.navigation

import com.mitato.android.MitatoApplication
import com.mitato.android.core.notifications.NotificationLaunch
import com.mitato.android.ui.components.MitatoMessageCenter
import java.util.concurrent.CancellationException

private suspend fun markNotificationRead(
    app: MitatoApplication,
    launch: NotificationLaunch,
) {
    try {
        app.container.notificationRepository.markRead(launch.tab, launch.notificationId)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        MitatoMessageCenter.show("ثبت خواندن اعلان انجام نشد")
    }
}

/**
 * Marks the notification a launch came from as read on the server.
 */
internal object NotificationLaunchSync {
    suspend fun markRead(app: MitatoApplication, launch: NotificationLaunch) =
        markNotificationRead(app, launch)
}
