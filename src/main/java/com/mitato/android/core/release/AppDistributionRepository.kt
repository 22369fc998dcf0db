/*
 * Caches one app distribution config, restoring it from storage on the first refresh and
 * refetching under throttling rules. A mutex serializes refreshes; persisted fetch and attempt
 * times drive the throttling, and the state flow exposes config, loading and failure.
 */
package com.mitato.android.core.release

import com.mitato.android.core.model.AppDistributionConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppDistributionRepository(
    private val fetch: suspend () -> AppDistributionConfig,
    private val storage: DistributionStorage,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val lock = Mutex()
    private val mutableState = MutableStateFlow(DistributionState())
    val state: StateFlow<DistributionState> = mutableState.asStateFlow()
    private var restored = false
    private var snapshot = DistributionSnapshot()

    suspend fun refresh(force: Boolean = false) {
        lock.withLock {
            // Restores once; a failed read falls back to an empty snapshot, and a stored config is
            // published as loaded right away.
            if (!restored) {
                snapshot = runCatching { storage.read() }.getOrNull() ?: DistributionSnapshot()
                snapshot.config?.let { mutableState.value = DistributionState(config = it, loaded = true) }
                restored = true
            }
            val now = clock()
            // Skip while a cached config is fresh or the last attempt is still cooling down
            if ((!force && snapshot.config != null && recent(now, snapshot.fetchedAt, CACHE_MS)) ||
                recent(now, snapshot.attemptedAt, if (force) MANUAL_COOLDOWN_MS else RETRY_MS)
            ) return

            // The attempt is persisted before fetching, so the cooldown still holds if the fetch
            // never returns.
            snapshot = snapshot.copy(attemptedAt = now)
            persist()
            mutableState.value = mutableState.value.copy(loading = true, failed = false)
            try {
                try {
                    val config = fetch()
                    val fetchedAt = clock()
                    snapshot = DistributionSnapshot(config, fetchedAt, fetchedAt)
                    persist()
                    mutableState.value = DistributionState(config = config, loaded = true)
                } catch (error: CancellationException) {
                    // Cancellation clears the attempt time, since recent() treats 0 as no attempt,
                    // so the next refresh is not throttled.
                    snapshot = snapshot.copy(attemptedAt = 0)
                    persist()
                    throw error
                } catch (_: Exception) {
                    // Failures keep the previous config in state and start the retry cooldown from
                    // the failure time.
                    snapshot = snapshot.copy(attemptedAt = clock())
                    persist()
                    mutableState.value = mutableState.value.copy(failed = true)
                }
            } finally {
                mutableState.value = mutableState.value.copy(loading = false)
            }
        }
    }

    private fun persist() {
        runCatching { storage.write(snapshot) }
    }

    /**
     * Example: now 1000, then 400, window 500 gives 600, so not recent; a then in the future is
     * never recent.
     */
    private fun recent(now: Long, then: Long, window: Long) = then > 0 && now >= then && now - then < window

    companion object {
        /**
         * Fresh for six hours; automatic retries wait fifteen minutes, forced ones thirty seconds.
         */
        const val CACHE_MS = 6L * 60L * 60L * 1000L
        const val RETRY_MS = 15L * 60L * 1000L
        const val MANUAL_COOLDOWN_MS = 30L * 1000L
    }
}
