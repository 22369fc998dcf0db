/*
 * Persists watch progress in one Preferences DataStore as two JSON string lists: a short
 * continue-watching list of ProgressRecord and a longer list of PlaybackStateRecord that also
 * keeps finished titles. save updates both lists in one edit, replacing any entry with the same
 * title id and media key. remove touches only the record list. Both flows decode the stored JSON
 * again on each DataStore emission, and playbackStates merges the two lists.
 */
package com.mitato.android.core.progress

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.mitato.android.core.model.TitleDetail
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private val Context.progressDataStore: DataStore<Preferences> by preferencesDataStore(name = "mitato_continue_watching")

class ProgressRepository(private val context: Context) {
    // The records list is read by both flows, so changing this key also changes what
    // playbackStates reports.
    private val key = stringPreferencesKey("records")
    private val playbackStateKey = stringPreferencesKey("playback_states_v1")
    // ignoreUnknownKeys lets stored JSON with extra fields still decode; encodeDefaults writes
    // default-valued fields such as logo as well.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val serializer = ListSerializer(ProgressRecord.serializer())
    private val playbackStateSerializer = ListSerializer(PlaybackStateRecord.serializer())

    val records: Flow<List<ProgressRecord>> = context.progressDataStore.data.map { decode(it[key]).sortedByDescending { item -> item.updatedAt } }
    val playbackStates: Flow<List<PlaybackStateRecord>> = context.progressDataStore.data.map { preferences ->
        val durablePlaybackStates = decodePlaybackStates(preferences[playbackStateKey])
        // Progress records are also exposed as unfinished playback states; per title/media the newest entry wins.
        val legacyPlaybackStates = decode(preferences[key]).map {
            // States built from records are never completed, since save drops a finished title
            // from the records.
            PlaybackStateRecord(it.titleId, it.mediaKey, it.season, it.episode, it.positionMs, it.durationMs, false, it.updatedAt)
        }
        (durablePlaybackStates + legacyPlaybackStates)
            .groupBy { playbackIdentity(it.titleId, it.mediaKey) }
            .values
            .mapNotNull { it.maxByOrNull { state -> state.updatedAt } }
            .sortedByDescending { it.updatedAt }
    }

    suspend fun save(detail: TitleDetail, mediaKey: String, season: Int, episode: Double, positionMs: Long, durationMs: Long) {
        // Short positions and unknown durations change nothing, not even an existing entry; for
        // example, 5_000 ms is skipped.
        if (positionMs < 8_000L || durationMs <= 0L) return
        context.progressDataStore.edit { preferences ->
            val now = System.currentTimeMillis()
            // At 95% or more the title counts as finished and is dropped from the progress list.
            val nearlyComplete = positionMs.toDouble() / durationMs >= 0.95
            val records = decode(preferences[key]).toMutableList()
            // Removing before adding keeps at most one record per title and media pair, and a
            // finished title is only removed.
            records.removeAll { it.titleId == detail.id && it.mediaKey == mediaKey }
            if (!nearlyComplete) {
                records.add(ProgressRecord(detail.id, mediaKey, detail.titleFa, detail.titleEn, detail.poster, detail.backdrop, detail.logo, detail.type, detail.year, season, episode, positionMs, durationMs, now))
            }
            // Only the 40 most recently updated records survive each save.
            preferences[key] = json.encodeToString(serializer, records.sortedByDescending { it.updatedAt }.take(40))

            val playbackStates = decodePlaybackStates(preferences[playbackStateKey]).toMutableList()
            playbackStates.removeAll { it.titleId == detail.id && it.mediaKey == mediaKey }
            // Finished titles stay in playback states with completed set, while they were dropped
            // from the records above.
            playbackStates.add(
                PlaybackStateRecord(
                    titleId = detail.id,
                    mediaKey = mediaKey,
                    season = season,
                    episode = episode,
                    positionMs = positionMs.coerceAtMost(durationMs),
                    durationMs = durationMs,
                    completed = nearlyComplete,
                    updatedAt = now,
                ),
            )
            // Up to 300 states are kept, so finished titles outlive their records.
            preferences[playbackStateKey] = json.encodeToString(playbackStateSerializer, playbackStates.sortedByDescending { it.updatedAt }.take(300))
        }
    }

    // The stored playback state stays, so playbackStates still lists this title after removal.
    suspend fun remove(titleId: Int, mediaKey: String) {
        context.progressDataStore.edit { preferences ->
            val records = decode(preferences[key]).filterNot { it.titleId == titleId && it.mediaKey == mediaKey }
            preferences[key] = json.encodeToString(serializer, records)
        }
    }

    // Missing, blank or malformed JSON all give an empty list, so the next save overwrites an
    // unreadable value instead of failing.
    private fun decode(raw: String?): List<ProgressRecord> = runCatching {
        if (raw.isNullOrBlank()) emptyList() else json.decodeFromString(serializer, raw)
    }.getOrDefault(emptyList())

    private fun decodePlaybackStates(raw: String?): List<PlaybackStateRecord> = runCatching {
        if (raw.isNullOrBlank()) emptyList() else json.decodeFromString(playbackStateSerializer, raw)
    }.getOrDefault(emptyList())

    // For example, title 12 with media key s1 gives 12|s1.
    private fun playbackIdentity(titleId: Int, mediaKey: String): String = "$titleId|$mediaKey"
}
