package com.mitato.android.feature.player

import com.mitato.android.core.model.EpisodesPayload

import java.util.concurrent.CancellationException

// Cancellation propagates; any other failure yields no episode list.
private suspend fun PlayerViewModel.loadEpisodes(season: Int): EpisodesPayload? = try {
    media.episodes(titleId, season)
} catch (cancelled: CancellationException) {
    // Ordered before the Throwable catch so cancellation is never turned into null.
    throw cancelled
} catch (_: Throwable) {
    null
}
