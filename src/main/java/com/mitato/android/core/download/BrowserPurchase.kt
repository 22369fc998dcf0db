/*
 * Checks that a media source is a browser purchase whose link is http or https with a host, then
 * opens it through a browsable view intent in a new task.
 */
package com.mitato.android.core.download

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.mitato.android.core.model.MediaSource

object BrowserPurchase {
    /** Opens a purchase link in a web browser; the selector limits the target to browsers. */
    fun open(context: Context, source: MediaSource) {
        // Both require checks throw IllegalArgumentException with the given message, so a bad link
        // never reaches startActivity.
        require(source.isBrowserPurchase()) { "این گزینه لینک خرید نیست" }
        val url = Uri.parse(source.url)
        require(url.scheme in setOf("http", "https") && !url.host.isNullOrBlank()) { "لینک خرید معتبر نیست" }
        val intent = Intent(Intent.ACTION_VIEW, url)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.selector = Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        context.startActivity(intent)
    }
}
