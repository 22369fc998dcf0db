/*
 * Checks raw link text and opens accepted http or https URLs in another app.
 */
package com.mitato.android.core.network

import android.content.Context
import android.content.Intent
import android.net.Uri
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ExternalLinks {
    fun validated(raw: String): String? {
        // Rejects text over 8,192 characters or containing control characters below 0x20, before
        // parsing.
        if (raw.length > 8_192 || raw.any { it.code < 0x20 }) return null
        val parsed = raw.toHttpUrlOrNull() ?: return null
        if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty()) return null
        return parsed.toString()
    }

    fun open(context: Context, raw: String): Boolean {
        val safeUrl = validated(raw) ?: return false
        // Returns false instead of throwing when startActivity fails, such as when no app handles
        // the link.
        return runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(safeUrl))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.isSuccess
    }
}
