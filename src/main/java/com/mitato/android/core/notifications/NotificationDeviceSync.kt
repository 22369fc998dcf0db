/*
 * Registers a notification token for a session, serializing calls through a mutex that also guards
 * the cached results. A call returns early if the pair was confirmed within REFRESH_MS or failed
 * within FAILURE_BACKOFF_MS; otherwise it tries send up to three times.
 */
package com.mitato.android.core.notifications

import com.mitato.android.core.auth.ApiSessionGuard
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

/**
 * The default clock counts monotonic milliseconds, so changes to the wall clock cannot shift
 * either window.
 */
class NotificationDeviceSync(private val clockMs: () -> Long = { System.nanoTime() / 1_000_000L }) {
    private data class State(val session: ApiSessionGuard, val token: String)
    private val mutex = Mutex()
    private var confirmed: State? = null
    private var confirmedAt = 0L
    private var failed: State? = null
    private var failedAt = 0L

    suspend fun sync(
        session: ApiSessionGuard,
        token: String,
        isCurrent: () -> Boolean,
        send: suspend () -> Boolean,
    ) {
        mutex.withLock {
            val state = State(session, token)
            if (!isCurrent()) return
            val now = clockMs()
            if (confirmed == state && now - confirmedAt < REFRESH_MS) return
            if (failed == state && now - failedAt < FAILURE_BACKOFF_MS) return
            // Cleared first, so a run that does not succeed forces a real send next time.
            confirmed = null
            repeat(3) { attempt ->
                if (!isCurrent()) return
                var retryable = true
                val success = try {
                    send()
                } catch (error: CancellationException) {
                    // Rethrown so that cancellation is not counted as a failed attempt.
                    throw error
                } catch (error: Exception) {
                    // Client errors other than a request timeout are not worth retrying.
                    retryable = !(error is HttpException && error.code() < 500 && error.code() != 408)
                    false
                }
                // A success after the session stops being current is not recorded.
                if (success && isCurrent()) {
                    confirmed = state
                    confirmedAt = clockMs()
                    failed = null
                    return
                }
                // Waits 1500 ms, then 3000 ms; a third failure or a non-retryable error starts the
                // 30-second backoff.
                if (retryable && attempt < 2) delay(1_500L * (attempt + 1)) else { failed = state; failedAt = clockMs(); return }
            }
        }
    }

    companion object {
        const val REFRESH_MS = 24L * 60L * 60L * 1_000L
        const val FAILURE_BACKOFF_MS = 30L * 1_000L
    }
}
