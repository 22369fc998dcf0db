package com.mitato.android.feature.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class AudioItemContent(
    private val items: List<TrackOption>,
    private val onAudio: (TrackOption) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val audio = items[itemIndex]
        // Unlike the video rows, selection here ignores automatic quality and follows only the
        // track's own flag.
        OptionRow(audio.label, selected = audio.selected) { onAudio(audio) }
    }
}
