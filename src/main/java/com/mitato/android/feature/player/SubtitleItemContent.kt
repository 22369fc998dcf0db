/*
 * Renders the subtitle option at an index as a row; its selection comes from the option itself,
 * and a click reports that option.
 */
package com.mitato.android.feature.player

import androidx.compose.runtime.Composable

@Composable
internal fun SubtitleItemContent(
    items: List<TrackOption>,
    onSubtitle: (TrackOption) -> Unit,
    index: Int,
) {

    val item = items[index]

    OptionRow(
        title = item.label,
        selected = item.selected,
        onClick = {
            onSubtitle(item)
        },
    )
}
