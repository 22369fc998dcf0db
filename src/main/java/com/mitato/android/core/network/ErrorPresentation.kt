package com.mitato.android.core.network

/** A user-facing error: a short title and the message shown under it. */
data class ErrorPresentation(
    val title: String,
    val message: String,
)
