package com.mitato.android.core.network

/**
 * An error the API reported in its envelope; [code] is the server's machine-readable code and the
 * message is the text meant for the user.
 */
class ApiException(
    val code: String,
    message: String,
) : Exception(message)
