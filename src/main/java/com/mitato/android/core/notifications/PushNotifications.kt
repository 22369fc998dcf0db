package com.mitato.android.core.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.mitato.android.MainActivity
import com.mitato.android.R

/**
 * Shows push messages. Each notification is tagged with its recipient, so a personal one can be
 * withdrawn when another account signs in.
 */
object PushNotifications {
    private const val CHANNEL_ID = "mitato_push_v1"
    private const val TAG_PUBLIC = "mitato_push_public"
    private const val TAG_USER_PREFIX = "mitato_push_user_"

    fun ensureChannels(context: Context) {
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "اعلان‌ها",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = "اعلان‌های عمومی و شخصی MitaTo"
                    setShowBadge(true)
                },
            )
        }
    }

    /**
     * The message data goes into the launch intent under its own keys, which
     * MainActivity.notificationLaunchFrom reads as the second name it tries for each value.
     */
    fun post(context: Context, data: Map<String, String>) {
        // From Android 13 posting needs the runtime permission; without it nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        ensureChannels(context)
        val id = data["notification_id"]?.toIntOrNull() ?: return
        val title = data["title"].orEmpty().ifBlank { "MitaTo" }
        val text = data["body"].orEmpty().ifBlank { data["short_text"].orEmpty() }
        val openIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            data.forEach { (key, value) -> putExtra(key, value) }
        }
        // The request code is the notification id, so each message keeps its own extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            id,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_h)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .build()
        // Personal messages carry their recipient in the tag; public ones share one tag.
        val recipient = data["recipient_user_id"]?.toIntOrNull() ?: 0
        val tag = if (data["tab"] == "personal" && recipient > 0) "$TAG_USER_PREFIX$recipient" else TAG_PUBLIC
        // Posting failures are swallowed so a bad message never crashes the messaging service.
        runCatching { NotificationManagerCompat.from(context).notify(tag, id, notification) }
    }

    /**
     * Cancels the shown personal notifications of every account but userId; signed out (0)
     * clears them all. Public ones stay.
     */
    fun clearOtherAccounts(context: Context, userId: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        runCatching {
            manager.activeNotifications
                .filter { it.tag?.startsWith(TAG_USER_PREFIX) == true && it.tag != "$TAG_USER_PREFIX$userId" }
                .forEach { manager.cancel(it.tag, it.id) }
        }
    }
}
