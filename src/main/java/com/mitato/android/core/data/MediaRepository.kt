/*
 * Fetches episode lists, playback and download data through the API, and keeps an episode cache
 * per user, title and season with a one-minute lifetime. episodes reads that cache first; on a
 * miss or a forced refresh it fetches under a mutex held for that cache key and stores the result.
 * playback fills the same cache from the series episode contexts in its response. Before that,
 * like invalidateEpisodeVersion, it drops cached seasons of the title whose content version
 * differs. downloads passes straight through without caching.
 */
package com.mitato.android.core.data

import com.mitato.android.core.auth.SessionCredentials
import com.mitato.android.core.model.DownloadsPayload
import com.mitato.android.core.model.EpisodesPayload
import com.mitato.android.core.model.PlaybackPayload
import com.mitato.android.core.network.MitatoApi
import com.mitato.android.core.network.requireData
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MediaRepository(
    private val api: MitatoApi,
    private val authSessionStore: SessionCredentials
) {
    private data class CachedEpisodes(
        val value: EpisodesPayload,
        val storedAtMs: Long
    )

    /**
     * Keyed by "userId:id:season"; for example, user 7, title 42, season 3 gives "7:42:3".
     */
    private val episodeCache = ConcurrentHashMap<String, CachedEpisodes>()
    private val episodeLocks = ConcurrentHashMap<String, Mutex>()
    /**
     * An entry aged exactly 60 000 ms is still served, while one aged 60 001 ms is fetched again.
     */
    private val episodeTtlMs = 60_000L

    suspend fun episodes(
        id: Int,
        season: Int = 0,
        force: Boolean = false
    ): EpisodesPayload {
        // Callers with no user share id 0, so their entries sit under keys starting with "0:".
        val userId = authSessionStore.snapshot().user?.id ?: 0
        val cacheKey = episodeCacheKey(userId, id, season)
        val now = System.currentTimeMillis()
        episodeCache[cacheKey]?.takeIf { !force && now - it.storedAtMs <= episodeTtlMs }?.let { return it.value }
        // With one mutex per key, concurrent misses for the same season wait here, and only the
        // first of them calls the API.
        val mutex = episodeLocks.getOrPut(cacheKey) { Mutex() }
        mutex.withLock {
            // Another caller may have filled the cache while this one waited for the lock.
            val lockedNow = System.currentTimeMillis()
            episodeCache[cacheKey]?.takeIf { !force && lockedNow - it.storedAtMs <= episodeTtlMs }?.let { return it.value }
            val payload = api.episodes(id, season.coerceAtLeast(0)).requireData()
            // The check runs only for an explicit season; with season 0, whatever season the
            // server picks is accepted and cached under season 0.
            if (season > 0 && payload.selectedSeason != season) {
                throw IllegalStateException("Episode resource mismatch: requested=$season response=${payload.selectedSeason}")
            }
            episodeCache[cacheKey] = CachedEpisodes(payload, System.currentTimeMillis())
            return payload
        }
    }

    fun invalidateEpisodeVersion(
        id: Int,
        version: String
    ) {
        // A blank version would differ from every cached version and clear all seasons of the
        // title.
        if (version.isBlank()) return
        val userId = authSessionStore.snapshot().user?.id ?: 0
        removeOtherEpisodeVersions(userId, id, version)
    }

    suspend fun playback(
        id: Int,
        season: Int? = null,
        episode: Double? = null,
        variant: String = "auto",
        releaseId: String = ""
    ): PlaybackPayload {
        val userId = authSessionStore.snapshot().user?.id ?: 0
        val payload = api.playback(
            id = id,
            season = season ?: 0,
            episode = episode ?: 0.0,
            variant = variant,
            releaseId = releaseId.takeIf(String::isNotBlank)
        ).requireData()
        // The first matching context's version decides which cached seasons survive; every context
        // is then stored under its own season key with a fresh timestamp.
        val episodePayloads = payload.episodeContext.filter { it.type == "series" && it.selectedSeason > 0 }
        val versionToKeep = episodePayloads.firstOrNull()?.contentVersion.orEmpty()
        if (versionToKeep.isNotBlank()) removeOtherEpisodeVersions(userId, id, versionToKeep)
        episodePayloads.forEach { context ->
            val key = episodeCacheKey(userId, id, context.selectedSeason)
            episodeCache[key] = CachedEpisodes(context, System.currentTimeMillis())
        }
        return payload
    }

    /** Drops cached seasons of [id] for [userId] whose content version differs from [version]. */
    private fun removeOtherEpisodeVersions(
        userId: Int,
        id: Int,
        version: String
    ) {
        // The trailing colon keeps title 1 ("7:1:") from matching title 12 ("7:12:").
        val prefix = "$userId:$id:"
        episodeCache.entries.removeAll { (key, cached) ->
            key.startsWith(prefix) && cached.value.contentVersion != version
        }
    }

    private fun episodeCacheKey(
        userId: Int,
        id: Int,
        season: Int
    ): String {
        return "$userId:$id:$season"
    }

    suspend fun downloads(
        id: Int,
        season: Int? = null,
        episode: Double? = null
    ): DownloadsPayload {
        // A null season and episode are sent as 0 and 0.0.
        return api.downloads(
            id = id,
            season = season ?: 0,
            episode = episode ?: 0.0
        ).requireData()
    }
}
