/*
 * Turns a Media3 playback failure into one user-facing message. httpStatusCode walks the cause
 * chain looking for an HTTP response code, and playbackFailureMessage picks the text, preferring
 * that status over the player error code.
 */
package com.mitato.android.core.network

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource

/** Finds the transport HTTP status within the first 12 levels of Media3's nested exception chain. */
fun PlaybackException.httpStatusCode(): Int? {
    var error: Throwable? = cause
    // The walk stops after 12 causes, so a cyclic or very deep chain returns null instead of
    // looping, and a status nested any deeper is not found.
    repeat(12) {
        val current = error ?: return null
        if (current is HttpDataSource.InvalidResponseCodeException) return current.responseCode
        error = current.cause
    }
    return null
}

/** Keep user-facing playback failures actionable without exposing raw ExoPlayer internals. */
fun playbackFailureMessage(errorCode: Int, httpStatus: Int?): String = when {
    // HTTP status is checked first, so a 503 reported under a network error code still gets the
    // server message. A null status fails every status test and falls through to the error-code
    // branches.
    httpStatus in 500..599 -> "سرور فایل ویدیو موقتاً پاسخ نمی‌دهد. کمی بعد دوباره تلاش کنید."
    httpStatus == 401 || httpStatus == 403 ->
        "سرور فایل اجازهٔ پخش نداد. دسترسی به لینک ویدیو را بررسی کنید."
    httpStatus == 404 || httpStatus == 410 ->
        "فایل ویدیو روی سرور پیدا نشد. کیفیت دیگری را امتحان کنید."
    errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
        "دریافت ویدیو از سرور طول کشید. اتصال را بررسی کنید و دوباره تلاش کنید."
    errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
        "اتصال به سرور ویدیو برقرار نشد. اتصال اینترنت را بررسی کنید."
    // Any of these four decoder codes selects the codec message.
    errorCode in setOf(
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
    ) -> {
        "دستگاه از کدک این ویدیو پشتیبانی نمی‌کند یا رمزگشا در دسترس نیست. کیفیت دیگری را امتحان کنید."
    }
    else -> "پخش این منبع انجام نشد. کیفیت دیگری را امتحان کنید یا دوباره تلاش کنید."
}
