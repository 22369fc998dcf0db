/*
 * Fails requests locally after the server signals distress. Each request maps to a key whose
 * deadline is checked before sending. A 429 or 503 response, or an IOException on a call that was
 * not canceled, sets a new deadline. While that deadline lies ahead, calls throw
 * ServerBusyException carrying the remaining wait. Deadlines share one insertion-ordered map,
 * guarded by synchronizing on it and capped at 64 keys.
 */
package com.mitato.android.core.network

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class ServerBackoffInterceptor(
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val wallClockMs: () -> Long = System::currentTimeMillis,
) : Interceptor {
    private val deadlines = linkedMapOf<String, Long>()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val key = key(request) ?: return chain.proceed(request)
        synchronized(deadlines) {
            val waitMs = (deadlines[key] ?: 0L) - clockMs()
            if (waitMs > 0L) throw ServerBusyException(waitMs)
            // An expired deadline is dropped here, so stale keys do not pile up in the map.
            deadlines.remove(key)
        }
        val response = try {
            chain.proceed(request)
        } catch (error: IOException) {
            // Canceled requests are not evidence that the server is unhealthy;
            // timeouts and transport failures are.
            if (!chain.call().isCanceled()) block(key, 15_000L)
            throw error
        }
        if (response.code == 429 || response.code == 503) {
            block(key, retryDelay(response.header("Retry-After")))
        }
        return response
    }

    private fun block(key: String, delayMs: Long) = synchronized(deadlines) {
        // maxOf keeps the later deadline, so a shorter delay never cuts an existing block short.
        deadlines[key] = maxOf(deadlines[key] ?: 0L, clockMs() + delayMs)
        // Insertion order makes the oldest inserted key go first. Reassigning an existing key does
        // not move it.
        while (deadlines.size > 64) deadlines.remove(deadlines.keys.first())
    }

    private fun key(request: Request): String? {
        val path = request.url.encodedPath.trimEnd('/')
        val telemetry = path.startsWith("/wp-json/hexa-stats/v1/")
        val hexaBackendPost = request.method == "POST" && (
            telemetry ||
                path.endsWith("/v1/search") ||
                path.endsWith("/v1/titles") ||
                path.endsWith("/v1/collections") ||
                path.endsWith("/comments/query")
            )
        // Only GET requests and the listed POST paths are throttled. Any other request gets null
        // and bypasses the deadline map entirely.
        if (request.method != "GET" && !hexaBackendPost) return null
        // Telemetry and catalog paths each share one deadline; other paths are keyed individually.
        val family = when {
            telemetry -> "telemetry"
            "/v1/catalog/" in path -> "/v1/catalog"
            else -> path
        }
        return "${request.url.scheme}://${request.url.host}:${request.url.port}|$family"
    }

    private fun retryDelay(value: String?): Long {
        // Numeric seconds are clamped to 2..120. For example, "1" yields 2000 ms and "600" yields
        // 120000 ms.
        value?.trim()?.toLongOrNull()?.let { return (it.coerceIn(2L, 120L) * 1_000L) }
        val retryAt = runCatching {
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT")
            }.parse(value.orEmpty())?.time
        }.getOrNull()
        // An HTTP date becomes the milliseconds until that time. A missing or unparsable header
        // gives 15000 ms, and a date already past is raised to 2000 ms.
        return ((retryAt?.minus(wallClockMs()) ?: 15_000L).coerceIn(2_000L, 120_000L))
    }
}
