/*
 * Turns a server timestamp into a relative-age phrase: it parses the timestamp with
 * serverTimestampMillis, picks the largest unit that fits, rounds the count and writes it in
 * Persian digits; an unparseable timestamp gives an empty string.
 */
package com.mitato.android.core.util

import kotlin.math.roundToLong

fun relativeCommentTime(value: String, nowMillis: Long = System.currentTimeMillis()): String {
    val date = serverTimestampMillis(value) ?: return ""
    // Timestamps in the future clamp to zero, so they read as the just-now phrase.
    val elapsed = ((nowMillis - date) / 1_000).coerceAtLeast(0L)
    if (elapsed < 60) return "لحظاتی پیش"
    val (unit, name) = when {
        elapsed < 3_600 -> 60L to "دقیقه"
        elapsed < 86_400 -> 3_600L to "ساعت"
        elapsed < 604_800 -> 86_400L to "روز"
        elapsed < 2_592_000 -> 604_800L to "هفته"
        elapsed < 31_536_000 -> 2_592_000L to "ماه"
        else -> 31_536_000L to "سال"
    }
    // For example, 5,400 s falls in the hour bucket, and 5400/3600 = 1.5 rounds to 2.
    val amount = (elapsed.toDouble() / unit).roundToLong().coerceAtLeast(1L)
    val persianDigits = '\u06F0'..'\u06F9'
    val displayed = buildString {
        amount.toString().forEach { char ->
            append(if (char in '0'..'9') persianDigits.first + (char - '0') else char)
        }
    }
    return "$displayed $name پیش"
}
