/*
 * Renders the option at itemIndex as a row with its label and own selected flag; clicking passes
 * that option to onAudio.
 */
package com.mitato.android.feature.player

import androidx.compose.runtime.Composable

@Composable
internal fun AudioItemContent(
    items: List<TrackOption>,
    onAudio: (TrackOption) -> Unit,
    itemIndex: Int,
) {
    val audio = items[itemIndex]
    OptionRow(audio.label, selected = audio.selected) { onAudio(audio) }
}
