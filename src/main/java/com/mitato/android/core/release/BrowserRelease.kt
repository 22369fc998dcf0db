/*
 * Vets a release for browser download, returning a normalized HTTPS URL or null when any check
 * fails.
 */
package com.mitato.android.core.release

import com.mitato.android.core.model.AppRelease
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object BrowserRelease {
    fun downloadUrl(release: AppRelease, installedCode: Int): String? {
        if (!release.ready || release.status != "published" || release.versionCode < installedCode ||
            release.versionCode <= 0 || release.versionName.isBlank() || release.url.length > 8192 ||
            release.url.any { it.code < 32 }
        ) return null

        val parsed = release.url.toHttpUrlOrNull() ?: return null
        // Rejects plain HTTP and URLs carrying user info.
        if (!parsed.isHttps || parsed.username.isNotEmpty() || parsed.password.isNotEmpty()) return null
        return parsed.toString()
    }

    /**
     * Requires a strictly higher code, while downloadUrl alone also accepts an equal version.
     */
    fun isNewer(release: AppRelease, installedCode: Int) =
        release.versionCode > installedCode && downloadUrl(release, installedCode) != null
}
