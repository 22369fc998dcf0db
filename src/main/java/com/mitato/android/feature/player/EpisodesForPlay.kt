package com.mitato.android.feature.player

import com.mitato.android.core.model.EpisodesPayload

import java.util.concurrent.CancellationException

// Cancellation propagates; any other failure yields no episode list.
private suspend fun PlayerViewModel.fetchEpisodesForPlay(season: Int): EpisodesPayload? = try {
    // Same request and error handling as loadEpisodes.
    media.episodes(titleId, season)
} catch (cancelled: CancellationException) {
    // Must precede the Throwable catch to keep cancellation.
    throw cancelled
} catch (_: Throwable) {
    null
}
