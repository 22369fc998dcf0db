package com.mitato.android.core.auth

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

object ApiOrigin {
    /**
     * The JVM property "mitato.api.base" points the app at a stand-in server; ApiClient builds its
     * requests on the same base.
     */
    internal val base = (System.getProperty("mitato.api.base") ?: "https://api.sample-service.example/v1/").toHttpUrl()

    /**
     * Only the base's scheme (https unless a stand-in is set) to the same host and port, no
     * userinfo, and a path under /v1/ count as the API.
     */
    fun accepts(url: HttpUrl): Boolean =
        url.scheme == base.scheme &&
            url.host == base.host &&
            url.port == base.port &&
            url.username.isEmpty() &&
            url.password.isEmpty() &&
            url.encodedPath.startsWith(base.encodedPath)
}
