/*
 * Unwraps an API envelope's data, throwing ApiException on a reported failure or a missing
 * payload.
 */
package com.mitato.android.core.network

import com.mitato.android.core.model.ApiEnvelope

fun <T> ApiEnvelope<T>.requireData(): T {
    if (!ok) {
        throw ApiException(error?.code.orEmpty(), error?.message?.ifBlank { null } ?: "پاسخ نامعتبر از سرور")
    }
    return data ?: throw ApiException("empty_response", "داده‌ای از سرور دریافت نشد")
}
