/*
 * Converts ISO-8601-style date-times to epoch milliseconds: it validates the input with a regex,
 * rewrites the match into one fixed form and parses that strictly in UTC; a mismatch or a parse
 * failure gives null.
 */
package com.mitato.android.core.util

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

fun serverTimestampMillis(value: String): Long? {
    val pattern = Regex(
        """^(\d{4}-\d{2}-\d{2})[T ](\d{2}:\d{2}:\d{2})(?:\.(\d{1,9}))?(Z|[+-]\d{2}:?\d{2})?$"""
    )
    val match = pattern.matchEntire(value) ?: return null
    // A timestamp with no zone is read as UTC.
    val offset = match.groupValues[4].ifEmpty { "Z" }
        .replace(":", "")
        .let { if (it == "Z") "+0000" else it }
    // Pads or cuts the fraction to three digits: .5 becomes 500, and .123456 becomes 123.
    val milliseconds = match.groupValues[3].padEnd(3, '0').take(3)
    val normalized = "${match.groupValues[1]}T${match.groupValues[2]}.$milliseconds$offset"

    return runCatching {
        val position = ParsePosition(0)
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).run {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
            parse(normalized, position)?.takeIf { position.index == normalized.length }
        }
    }.getOrNull()?.time
}
