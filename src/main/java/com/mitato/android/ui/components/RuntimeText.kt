/*
 * Trims the value and rewrites each number followed by a standalone m.
 */
package com.mitato.android.ui.components

private val minuteToken = Regex("""(?i)\b(\d+)\s*m\b""")

fun formatRuntimeText(value: String): String =
    value.trim().replace(minuteToken) { "${it.groupValues[1]} دقیقه" }
