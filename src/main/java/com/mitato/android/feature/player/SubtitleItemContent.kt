package com.mitato.android.feature.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Selection comes from each TrackOption itself. A click only passes the option to onSubtitle.
 */
private class SubtitleItemContent(
    private val items: List<TrackOption>,
    private val onSubtitle: (TrackOption) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {

        val item = items[index]

        OptionRow(
            label = item.label,
            selected = item.selected,
            onClick = {
                onSubtitle(item)
            },
        )
    }
}
