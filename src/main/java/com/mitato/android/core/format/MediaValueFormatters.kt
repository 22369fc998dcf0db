/*
 * Formats episode numbers, byte sizes, speeds and remaining times for display. Units step by 1024,
 * and decimals use Locale.US.
 */
package com.mitato.android.core.format

import java.util.Locale
import kotlin.math.abs

fun formatEpisodeNumber(value: Double): String {
    val rounded = value.toInt()
    // A value within 0.0001 of a whole number prints without a decimal part, so 3.0 gives "3" and
    // 3.5 gives "3.5".
    return if (abs(value - rounded.toDouble()) < 0.0001) rounded.toString() else value.toString()
}

fun formatEpisodeNumberTwoDigits(value: Double): String {
    val base = formatEpisodeNumber(value)
    // Fractional results are left unpadded, while 7.0 becomes "07".
    if (base.contains('.')) return base
    return base.padStart(2, '0')
}

fun formatTransferSpeed(bytesPerSecond: Long): String {
    return when {
        bytesPerSecond >= 1_048_576L -> "%.1f MB/s".format(Locale.US, bytesPerSecond / 1_048_576.0)
        bytesPerSecond >= 1_024L -> "%.0f KB/s".format(Locale.US, bytesPerSecond / 1_024.0)
        else -> "$bytesPerSecond B/s"
    }
}

fun formatCompactEtaFa(seconds: Long): String {
    // Negative inputs clamp to zero.
    val safe = seconds.coerceAtLeast(0L)
    return when {
        // For example, 3,725 seconds gives 1 hour and 2 leftover minutes.
        safe >= 3_600L -> "${safe / 3_600}س ${(safe % 3_600) / 60}د"
        safe >= 60L -> "${safe / 60} دقیقه"
        else -> "$safe ثانیه"
    }
}

fun formatByteAmount(bytes: Long): String = when {
    bytes >= 1_073_741_824L -> "%.1f GB".format(Locale.US, bytes / 1_073_741_824.0)
    bytes >= 1_048_576L -> "%.1f MB".format(Locale.US, bytes / 1_048_576.0)
    bytes >= 1_024L -> "%.0f KB".format(Locale.US, bytes / 1_024.0)
    else -> "$bytes B"
}

fun formatEtaClock(seconds: Long): String {
    val safe = seconds.coerceAtLeast(0L)
    val hours = safe / 3_600
    val minutes = (safe % 3_600) / 60
    val secs = safe % 60
    // For example, 3,725 seconds gives 1:02:05, and 125 seconds gives 02:05.
    return if (hours > 0) "%d:%02d:%02d".format(Locale.US, hours, minutes, secs)
    else "%02d:%02d".format(Locale.US, minutes, secs)
}
