package com.mitato.android.core.notifications

/**
 * Decides whether a push is meant for the user signed in on this device.
 */
object PushRecipientPolicy {
    /**
     * Public messages reach everyone. A personal one needs a positive recipient id equal to the
     * signed-in user; a logged-out user (0) never gets one.
     */
    fun accepts(tab: String, recipientUserId: String?, currentUserId: Int): Boolean = when (tab) {
        "public" -> true
        "personal" -> {
            val recipient = recipientUserId?.trim()?.toIntOrNull() ?: 0
            recipient > 0 && recipient == currentUserId
        }
        else -> false
    }
}
