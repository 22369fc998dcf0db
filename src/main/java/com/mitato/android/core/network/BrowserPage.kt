package com.mitato.android.core.network

import android.content.Context
import android.content.Intent
import android.net.Uri
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object BrowserPage {
    fun isGapFilm(raw: String): Boolean {
        val url = raw.toHttpUrlOrNull() ?: return false
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) return false
        if (url.host == "") {
            return url.encodedPath.startsWith("") || url.encodedPath.startsWith("")
        }
        return url.host == "" || url.host.endsWith("")
    }

    fun open(context: Context, raw: String): Boolean {
        ExternalLinks.validated(raw) ?: return false
        val destination = Intent(Intent.ACTION_VIEW, Uri.parse(raw))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Only apps that handle plain browsable https links may resolve the intent.
        destination.selector = Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        return runCatching { context.startActivity(destination) }.isSuccess
    }
}
