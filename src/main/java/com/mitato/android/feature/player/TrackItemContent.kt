/*
 * Shows one video track as a row titled by its height, so 480 gives 480p; it reads as selected
 * only while automatic quality is off.
 */
package com.mitato.android.feature.player

import androidx.compose.runtime.Composable

@Composable
internal fun TrackItemContent(
    items: List<TrackOption>,
    runtime: RuntimePlayerState,
    onVideoTrack: (TrackOption) -> Unit,
    itemIndex: Int,
) {
    val option = items[itemIndex]
    OptionRow(
        title = "${option.height}p",
        selected = option.selected && !runtime.qualityAuto,
        onClick = { onVideoTrack(option) },
    )
}
