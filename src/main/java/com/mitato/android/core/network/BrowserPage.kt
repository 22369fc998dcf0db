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
            return url.encodedPath.namedPrefix("") || url.encodedPath.namedPrefix("")
        }
        return url.host == "" || url.host.namedSuffix("")
    }

    // A blank literal names no host or path, so it matches nothing (plain startsWith/endsWith
    // would match everything).
    private fun String.namedPrefix(prefix: String): Boolean = prefix.isNotBlank() && startsWith(prefix)

    private fun String.namedSuffix(suffix: String): Boolean = suffix.isNotBlank() && endsWith(suffix)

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
