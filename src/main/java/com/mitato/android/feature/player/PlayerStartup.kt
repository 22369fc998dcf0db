/*
 * Works out the start state. Progress and episodes come from the playback payload when it has
 * them, otherwise from legacy requests. Trailers get neither. startupPosition turns local and
 * remote progress into a start offset.
 */
package com.mitato.android.feature.player

import com.mitato.android.core.model.CloudProgress
import com.mitato.android.core.model.EpisodesPayload
import com.mitato.android.core.model.PlaybackPayload
import com.mitato.android.core.progress.PlaybackStateRecord
import com.mitato.android.core.util.serverTimestampMillis

internal suspend fun startupProgress(
    playback: PlaybackPayload,
    loggedIn: Boolean,
    legacyRequest: suspend () -> CloudProgress?,
): CloudProgress? = when {
    playback.variant == "trailer" || !loggedIn -> null
    // When progressLoaded is true but progress is null, this returns null without calling the
    // legacy request.
    playback.progressLoaded || playback.progress != null -> playback.progress
    else -> legacyRequest()
}

internal suspend fun startupEpisodes(
    playback: PlaybackPayload,
    legacyRequest: suspend (Int) -> EpisodesPayload?,
): EpisodesPayload? = if (playback.type != "series" || playback.variant == "trailer") {
    null
} else {
    playback.episodeContext.firstOrNull { it.selectedSeason == playback.season }
        ?: legacyRequest(playback.season)
}

internal fun startupPosition(local: PlaybackStateRecord?, remote: CloudProgress?): Long {
    val remoteUpdatedAt = remote?.updatedAt?.let(::serverTimestampMillis) ?: 0L
    // Remote wins when local is missing or remote is strictly newer. A remote record without
    // updatedAt counts as 0.
    val useRemote = remote != null && (local == null || remoteUpdatedAt > local.updatedAt)
    val completed = if (useRemote) remote!!.completed else local?.completed ?: false
    val position = if (useRemote) remote!!.positionMs else local?.positionMs ?: 0L
    val duration = if (useRemote) remote!!.durationMs else local?.durationMs ?: 0L
    return when {
        // For example, position 4,000 restarts at 0. With duration 3,600,000, position 3,590,000
        // is within 20 s of the end and also gives 0. A completed record restarts too.
        completed || position < 5_000L -> 0L
        duration > 0L && position >= duration - 20_000L -> 0L
        else -> position.coerceAtLeast(0L)
    }
}
