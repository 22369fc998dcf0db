/*
 * Builds and posts the notifications for a single download record: an ongoing progress
 * notification that is returned as ForegroundInfo for the caller to show, and dismissible
 * completion or failure notifications posted on a separate channel. Each public entry point first
 * makes sure both channels exist, then starts from the shared builder, which sets the title, a
 * subtitle based on status and transfer stats, and a tap action that opens MainActivity. The
 * notification id comes from the record id, so a result notification for a record replaces that
 * record's progress notification.
 */
package com.mitato.android.core.download

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ForegroundInfo

import com.mitato.android.MainActivity
import com.mitato.android.R
import com.mitato.android.core.format.formatCompactEtaFa
import com.mitato.android.core.format.formatTransferSpeed

import kotlin.math.abs

object DownloadNotifications {
    private const val PROGRESS_CHANNEL_ID = "mitato_download_progress_v2"
    private const val RESULT_CHANNEL_ID = "mitato_download_result_v1"

    fun foreground(context: Context, record: DownloadRecord): ForegroundInfo {
        ensureChannels(context)
        val builder = builder(context, record, PROGRESS_CHANNEL_ID)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
        // A determinate bar is only possible when the total size is known; otherwise the bar is
        // indeterminate, because there is no percentage to show.
        if (record.totalBytes > 0L) {
            builder.setProgress(100, record.progressPercent, false)
        } else {
            builder.setProgress(100, 0, true)
        }
        val notification = builder.build()
        val id = notificationId(record.id)
        // From API 29 the foreground service type must be passed, and it is declared as data sync;
        // older releases use the two-argument constructor.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(id, notification)
        }
    }

    fun completed(context: Context, record: DownloadRecord) {
        ensureChannels(context)
        val id = notificationId(record.id)
        val notification = builder(context, record, RESULT_CHANNEL_ID)
            .setContentText("دانلود کامل شد • ${record.destinationLabel}")
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setProgress(0, 0, false)
            .setOngoing(false)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .build()
        post(context, id, notification)
    }

    fun failed(context: Context, record: DownloadRecord) {
        ensureChannels(context)
        val id = notificationId(record.id)
        val notification = builder(context, record, RESULT_CHANNEL_ID)
            .setContentText(record.errorMessage.ifBlank { "دانلود انجام نشد" })
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setProgress(0, 0, false)
            .setOngoing(false)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .build()
        post(context, id, notification)
    }

    private fun builder(
        context: Context,
        record: DownloadRecord,
        channelId: String
    ): NotificationCompat.Builder {
        // PREPARING wins regardless of size; then a known total shows the percent plus speed and
        // ETA, each only when positive; otherwise a generic receiving text is shown. Example:
        // totalBytes 2000, progressPercent 50, bytesPerSecond 0, etaSeconds 30 gives the percent
        // and ETA parts but no speed.
        val subtitle = when {
            record.status == DownloadStatus.PREPARING -> "در حال آماده\u200cسازی فایل…"
            record.totalBytes > 0L -> buildString {
                append("در حال دانلود • ${record.progressPercent}٪")
                if (record.bytesPerSecond > 0L) append(" • ${formatTransferSpeed(record.bytesPerSecond)}")
                if (record.etaSeconds > 0L) append(" • ${formatCompactEtaFa(record.etaSeconds)}")
            }
            else -> "در حال دریافت فایل…"
        }
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on top of the stack instead of
        // stacking a new one, and the boolean extra is passed along with the intent.
        val openIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("open_downloads", true)
        }
        // The per-record request code keeps each record's PendingIntent distinct, and
        // FLAG_UPDATE_CURRENT refreshes its extras. From API 31 the mutability flag is required.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId(record.id),
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification_h)
            .setContentTitle(record.displayTitle)
            .setContentText(subtitle)
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
    }

    private fun post(context: Context, id: Int, notification: Notification) {
        // On API 33 and above, posting without the runtime permission is skipped silently, so
        // result notices are simply not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Any exception thrown by notify is swallowed so that a notification failure never breaks
        // the download flow.
        runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
    }

    private fun ensureChannels(context: Context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels are created only when missing. Android keeps a channel's importance and sound
        // settings once it exists, so changing them here only takes effect under a new channel id.
        if (manager.getNotificationChannel(PROGRESS_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    PROGRESS_CHANNEL_ID,
                    "وضعیت دانلودها",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "پیشرفت دانلودهای داخل برنامه MitaTo"
                    setShowBadge(false)
                    // A low-importance channel with no sound or vibration keeps frequent progress
                    // updates quiet.
                    setSound(null, null)
                    enableVibration(false)
                }
            )
        }
        if (manager.getNotificationChannel(RESULT_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    RESULT_CHANNEL_ID,
                    "پایان دانلود",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "اعلان پایان یا خطای دانلود در MitaTo"
                    setShowBadge(true)
                    enableVibration(true)
                }
            )
        }
    }

    private fun notificationId(id: String): Int {
        val raw = id.hashCode()
        // hashCode may be negative, and abs(Int.MIN_VALUE) overflows back to Int.MIN_VALUE, so
        // that single value is mapped to a fixed positive id instead.
        return if (raw == Int.MIN_VALUE) 1001 else abs(raw)
    }
}
