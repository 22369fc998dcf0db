package com.mitato.android.core.progress

import com.mitato.android.core.auth.ApiSessionGuard
import com.mitato.android.core.model.ProgressUpdateRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Debounces cloud watch-history writes and drops repeats:
 *
 * - Latest-wins, keyed by (session, post, media): several updates queued before the worker gets to
 *   them collapse to the newest one. The worker is the single consumer and drains the queue on each
 *   wakeup.
 * - Limited rewrites: progress equal to the last sent one is never repeated. Otherwise a write only
 *   goes out when flushed, when the completed state changes, or at most every [INTERVAL_MS] per media.
 * - The session is re-checked before sending and again before the send is recorded.
 */
class CloudProgressSync(
    scope: CoroutineScope,
    private val isCurrent: (ApiSessionGuard) -> Boolean,
    private val send: suspend (ProgressSubmission) -> Unit,
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private val guard = Any()
    private val pending = LinkedHashMap<Key, ProgressSubmission>()
    private val sent = LinkedHashMap<Key, Sent>()
    private val wakeup = Channel<Unit>(Channel.CONFLATED)

    init {
        scope.launch {
            for (wake in wakeup) {
                while (true) {
                    // Taking the oldest key and removing it under the lock lets submit replace or
                    // re-add that key meanwhile without the worker losing it.
                    val next = synchronized(guard) { pending.keys.firstOrNull()?.let { it to pending.remove(it)!! } } ?: break
                    val (key, submission) = next
                    if (!isCurrent(submission.session)) continue
                    val last = sent[key]
                    if (last?.progress == submission.progress) continue
                    // A throttled submission is dropped, not requeued; only a later submit for the
                    // same media can send it.
                    if (last != null && !submission.flush && last.progress.completed == submission.progress.completed && clockMs() - last.atMs < INTERVAL_MS) continue
                    try {
                        send(submission)
                        if (isCurrent(submission.session)) {
                            // Removing before re-inserting moves the key to the end, so the
                            // 64-entry cap evicts the least recently sent media.
                            sent.remove(key)
                            sent[key] = Sent(submission.progress, clockMs())
                            while (sent.size > 64) sent.remove(sent.keys.first())
                        }
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown so the worker stops with its scope.
                        throw cancelled
                    } catch (ignored: Exception) {
                        // A failed write is dropped; a later submission for the same media replaces it.
                    }
                }
            }
        }
    }

    fun submit(item: ProgressSubmission) {
        if (item.postId <= 0 || item.progress.mediaKey.isBlank() || item.progress.positionMs < 8_000L || item.progress.durationMs <= 0L || !isCurrent(item.session)) return
        val key = Key(item.session, item.postId, item.progress.mediaKey)
        synchronized(guard) {
            // A pending flush request survives replacement by a newer non-flush update.
            val flush = item.flush || pending[key]?.flush == true
            pending[key] = item.copy(flush = flush)
        }
        // The conflated channel never blocks here; many submits collapse into one wakeup, and the
        // worker drains the whole map.
        wakeup.trySend(Unit)
    }

    private data class Key(val session: ApiSessionGuard, val postId: Int, val mediaKey: String)
    private data class Sent(val progress: ProgressUpdateRequest, val atMs: Long)

    companion object {
        const val INTERVAL_MS = 90_000L
    }
}
