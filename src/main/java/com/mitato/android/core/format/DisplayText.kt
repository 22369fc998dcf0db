/*
 * Turns an HTML string into plain, trimmed text.
 */
package com.mitato.android.core.format

import androidx.core.text.HtmlCompat

fun displayText(value: String): String {
    val html = HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY)
    return html.toString().trim()
}
