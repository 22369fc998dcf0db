package com.mitato.android.feature.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class TrackItemContent(
    private val items: List<TrackOption>,
    private val runtime: RuntimePlayerState,
    private val onVideoTrack: (TrackOption) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val option = items[itemIndex]
        // Title is the height alone, so 1080 gives "1080p"; while automatic quality is on, no row
        // shows selected.
        OptionRow(
            title = "${option.height}p",
            selected = option.selected && !runtime.qualityAuto,
            onClick = { onVideoTrack(option) },
        )
    }
}
