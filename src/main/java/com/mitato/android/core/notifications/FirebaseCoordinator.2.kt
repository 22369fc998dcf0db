package com.mitato.android.core.notifications

import com.google.android.gms.tasks.Task
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Wrapping the result keeps a null task value apart from the null that withTimeoutOrNull returns
 * on timeout.
 */
private suspend fun <T> Task<T>.awaitPushTask(): T {
    // Waits at most 12 seconds, then throws IOException.
    val result = withTimeoutOrNull(12_000L) {
        PushTaskValue(suspendCancellableCoroutine { continuation ->
            addOnSuccessListener { value ->
                if (continuation.isActive) continuation.resume(value)
            }
            addOnFailureListener { error ->
                if (continuation.isActive) continuation.resumeWithException(error)
            }
            // A cancelled task fails with IOException, like a timeout.
            addOnCanceledListener {
                if (continuation.isActive) continuation.resumeWithException(IOException("Firebase task cancelled"))
            }
        })
    } ?: throw IOException("Firebase task timed out")
    return result.value
}
