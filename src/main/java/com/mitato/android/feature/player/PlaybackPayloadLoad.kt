package com.mitato.android.feature.player

import com.mitato.android.core.model.PlaybackPayload

private suspend fun PlayerViewModel.loadPlaybackPayload(): PlaybackPayload {
    // An explicitly requested variant is fetched as is; "auto" falls back from the preferred variant.
    if (requestedVariant != "auto") {
        return media.playback(titleId, requestedSeason, requestedEpisode, requestedVariant)
    }
    // The stored preference, as its API value, seeds the fallback; season and episode pass
    // unchanged.
    return playbackWithFallback(requestedSeason, requestedEpisode, preferences.getVariant().apiValue)
}
