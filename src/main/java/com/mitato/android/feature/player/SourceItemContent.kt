/*
 * Renders one media source as a row, selected only when it is the runtime's chosen source and
 * automatic quality is off.
 */
package com.mitato.android.feature.player

import androidx.compose.runtime.Composable
import com.mitato.android.core.model.MediaSource

@Composable
internal fun SourceItemContent(
    items: List<MediaSource>,
    runtime: RuntimePlayerState,
    onSource: (MediaSource) -> Unit,
    itemIndex: Int,
) {
    val source = items[itemIndex]
    // Blank quality with height 720 shows 720p; a non-positive height shows the fixed fallback
    // label.
    OptionRow(
        title = source.quality.ifBlank { source.height.takeIf { it > 0 }?.let { "${it}p" } ?: "کیفیت اصلی" },
        selected = source.id == runtime.selectedSourceId && !runtime.qualityAuto,
        onClick = { onSource(source) },
    )
}
