package com.mitato.android.core.auth

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

object ApiOrigin {
    private val base = "https://api.sample-service.example/v1/".toHttpUrl()

    /**
     * Only https to the same host and port, no userinfo, and a path under /v1/ count as the API.
     */
    fun accepts(url: HttpUrl): Boolean =
        url.scheme == "https" &&
            url.host == base.host &&
            url.port == base.port &&
            url.username.isEmpty() &&
            url.password.isEmpty() &&
            url.encodedPath.startsWith(base.encodedPath)
}
