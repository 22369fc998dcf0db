/*
 * Turns exceptions and raw error text into short Persian messages for users. userMessage checks a
 * throwable in a fixed order and returns the first match: the server-busy type, network exception
 * classes found anywhere in its cause chain, API exceptions, HTTP errors (a message from the JSON
 * body first, then the status code), other IO errors, and finally the raw message.
 * errorPresentation sorts such text, whether English technical wording or phrases userMessage
 * itself returns, into a title and a detail. Free text in both functions goes through
 * safeUserMessage, which swaps technical or non-Persian text for a fallback.
 */
package com.mitato.android.core.network

import com.mitato.android.core.auth.ApiOrigin
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import retrofit2.HttpException

fun Throwable.userMessage(fallback: String = "ارتباط با سرور انجام نشد"): String {
    if (this is ServerBusyException) {
        return "سرور هکس دانلود موقتاً شلوغ است. چند لحظه دیگر دوباره تلاش کن."
    }
    // The cause checks run before the ApiException branch, so an ApiException that wraps one of
    // these network exceptions still gets the network message.
    if (hasCause<UnknownHostException>()) return "اینترنت در دسترس نیست. اتصال دستگاه را بررسی کن."
    if (hasCause<SocketTimeoutException>()) return "پاسخ سرور طول کشید. دوباره تلاش کن."
    if (hasCause<NoRouteToHostException>()) return "اتصال به سرور برقرار نشد. اینترنت را بررسی کن."
    if (hasCause<ConnectException>()) return "اتصال به سرور برقرار نشد. اینترنت را بررسی کن."
    if (hasCause<SSLException>()) return "اتصال امن به سرور برقرار نشد. دوباره تلاش کن."

    if (this is ApiException) {
        val message = message.orEmpty()
        if (message.isNotBlank()) return safeUserMessage(message, fallback)
    }

    if (this is HttpException) {
        val serverMessage = runCatching {
            // Reading the error body consumes it. Any read or JSON parse failure is caught by
            // runCatching and becomes "", which moves on to the status-code mapping.
            val body = response()?.errorBody()?.string().orEmpty()
            if (body.isBlank()) return@runCatching ""
            val root = ApiClient.json.parseToJsonElement(body).jsonObject
            // Only a body shaped like {"error":{"message":"..."}} yields text. A non-object error
            // or a non-primitive message gives "".
            val error = root["error"]?.let { it as? JsonObject }
            error?.get("message")?.let { it as? JsonPrimitive }?.content.orEmpty()
        }.getOrDefault("")
        if (serverMessage.isNotBlank()) return safeUserMessage(serverMessage, fallback)

        // This is reached only when the body gave no usable message. For example, 503 falls in
        // 500..599, while 400 returns the caller's fallback.
        return when (code()) {
            401 -> "نشست کاربری معتبر نیست. دوباره وارد شو."
            403 -> "اجازه انجام این عملیات را نداری."
            404 -> "اطلاعات موردنظر پیدا نشد."
            408 -> "پاسخ سرور طول کشید. دوباره تلاش کن."
            429 -> "تعداد درخواست‌ها زیاد است. کمی بعد دوباره تلاش کن."
            in 500..599 -> "سرور هکس دانلود موقتاً در دسترس نیست. دوباره تلاش کن."
            else -> fallback
        }
    }

    if (this is IOException) return "اتصال شبکه برقرار نشد. اینترنت را بررسی کن."
    val raw = message.orEmpty()
    if (raw.isNotBlank()) return safeUserMessage(raw, fallback)
    return fallback
}

/**
 * Walks this throwable and each cause in turn until cause is null, testing each one against the
 * reified type T.
 */
private inline fun <reified T : Throwable> Throwable.hasCause(): Boolean {
    var current: Throwable? = this
    while (current != null) {
        if (current is T) return true
        current = current.cause
    }
    return false
}

/** Maps a raw error message to a Persian title and detail for display. */
fun errorPresentation(rawMessage: String?): ErrorPresentation {
    val raw = (rawMessage ?: "").trim()
    val lower = raw.lowercase()
    return when {
        // Branches are tested from top to bottom and the first match wins. For example,
        // "java.net.SocketTimeoutException: timeout" misses this branch but matches the timeout
        // branch below.
        lower.contains("unable to resolve host") ||
            lower.contains("unknownhost") ||
            lower.contains("name resolution") ||
            lower.contains("dns") ||
            raw.contains("اینترنت در دسترس نیست") ->
            ErrorPresentation(
                title = "اتصال اینترنت برقرار نیست",
                message = "اینترنت دستگاه را بررسی کن و دوباره تلاش کن.",
            )
        lower.contains("timeout") ||
            lower.contains("timed out") ||
            raw.contains("پاسخ سرور طول کشید") ->
            ErrorPresentation(
                title = "پاسخ سرور طول کشید",
                message = "اتصال اینترنت را بررسی کن و دوباره تلاش کن.",
            )
        lower.contains("failed to connect") ||
            lower.contains("connection refused") ||
            lower.contains("no route to host") ||
            raw.contains("اتصال به سرور برقرار نشد") ||
            raw.contains("اتصال شبکه برقرار نشد") ->
            ErrorPresentation(
                title = "اتصال برقرار نشد",
                message = "اینترنت دستگاه را بررسی کن و چند لحظه دیگر دوباره تلاش کن.",
            )
        raw.contains("موقتاً در دسترس نیست") ||
            raw.contains("سرور هکس دانلود") ||
            raw.contains("سرویس هکس دانلود") ||
            lower.contains("server error") ->
            ErrorPresentation(
                title = "سرور موقتاً در دسترس نیست",
                message = "چند لحظه بعد دوباره تلاش کن.",
            )
        raw.contains("اتصال امن") ||
            lower.contains("ssl") ->
            ErrorPresentation(
                title = "اتصال امن برقرار نشد",
                message = "اتصال اینترنت را بررسی کن و دوباره تلاش کن.",
            )
        else ->
            ErrorPresentation(
                title = "دریافت اطلاعات انجام نشد",
                message = safeUserMessage(raw, "یک خطای موقت رخ داد. دوباره تلاش کن."),
            )
    }
}

/**
 * Returns the trimmed message only if it contains Persian script and no technical marker.
 * Otherwise it returns the fallback.
 */
private fun safeUserMessage(message: String, fallback: String): String {
    val clean = message.trim()
    if (clean.isBlank()) return fallback
    val lower = clean.lowercase()
    // For example, "HTTP 500 Internal Server Error" starts with "http " and gives the fallback.
    // The last check hides any text that names the API host.
    val looksTechnical = lower.startsWith("http ") ||
        lower.contains("unable to resolve host") ||
        lower.contains("unknownhostexception") ||
        lower.contains("sockettimeoutexception") ||
        lower.contains("connectexception") ||
        lower.contains("java.net.") ||
        lower.contains("javax.net.") ||
        lower.contains("retrofit") ||
        lower.contains("okhttp") ||
        lower.contains(ApiOrigin.base.host)
    // The range 0x0600..0x06FF is the Unicode Arabic block, which holds the Persian letters. An
    // English-only message such as "Not found" therefore gives the fallback.
    val hasPersian = clean.any { it.code in 0x0600..0x06FF }
    return if (looksTechnical || !hasPersian) fallback else clean
}
