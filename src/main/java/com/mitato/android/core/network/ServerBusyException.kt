package com.mitato.android.core.network

import java.io.IOException

/** Thrown when a request family is locally blocked after a server backoff signal. */
class ServerBusyException(
    val retryAfterMs: Long,
) : IOException("Server temporarily busy")
