package com.mitato.android.feature.player

import com.mitato.android.core.progress.PlaybackStateRecord

private fun PlayerViewModel.applyPlaybackStates(states: List<PlaybackStateRecord>) {
    latestPlaybackStates = states
    // Progress is recomputed against the episode list currently held in state.
    _state.value = _state.value.copy(episodeProgress = mergedEpisodeProgress(states, _state.value.episodes))
}
