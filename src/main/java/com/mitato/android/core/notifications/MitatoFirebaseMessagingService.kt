/*
 * Handles Firebase push events: new tokens go to the app container's Firebase coordinator.
 * Incoming messages must pass the consent, notification id, tab and recipient checks. Only then is
 * a notification posted and the repository signalled for that tab.
 */
package com.mitato.android.core.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.mitato.android.MitatoApplication

class MitatoFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        (application as? MitatoApplication)?.container?.firebaseCoordinator?.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Without the app container there is no consent or session state to check, so the message
        // is dropped.
        val container = (application as? MitatoApplication)?.container ?: return
        if (!container.notificationConsentManager.canReceivePush()) return

        val data = message.data
        val id = data["notification_id"]?.toIntOrNull() ?: return
        if (id <= 0) return
        // Only the "public" and "personal" tabs pass; a missing tab becomes an empty string and
        // fails.
        val tab = (data["tab"] ?: "").takeIf { it == "public" || it == "personal" }
            ?: return
        // A logged-out session gives the recipient policy a user id of 0.
        val currentUserId = container.authSessionStore.snapshot().takeIf { it.loggedIn }?.user?.id ?: 0
        if (!PushRecipientPolicy.accepts(tab, data["recipient_user_id"], currentUserId)) {
            return
        }

        PushNotifications.post(this, data)
        container.notificationRepository.signalChanged(tab)
    }
}
