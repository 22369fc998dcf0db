/*
 * Draws one cell of a staggered GIF grid. The GIF at the given index sits in a rounded, clickable
 * box whose border shows whether its id matches selectedId, and it plays only while its id is in
 * activePlaybackIds. When the media reports its aspect ratio, the clamped value is stored in
 * discoveredAspectRatios under the GIF id. That shared map is passed back into
 * commentGifPickerSheetAspectRatioFor, so the box's ratio can change on later compositions.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.mitato.android.core.model.CommentGif

private class GifGridItemContent(
    private val items: List<CommentGif>,
    private val selectedId: Int,
    private val onSelect: (CommentGif) -> Unit,
    private val discoveredAspectRatios: SnapshotStateMap<Int, Float>,
    private val activePlaybackIds: State<Set<Int>>
) {
    /**
     * Matches the shape of a staggered-grid item content lambda; index must fall inside items, or
     * the lookup throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        val gif = items[index]
        val mediaUrl = gif.url
        val mediaType = gif.mediaType
        // A blank label falls back to "GIF", so the media always gets a content description.
        val label = gif.label.ifBlank { "GIF" }
        val previewUrl = gif.previewUrl
        val previewFallbackUrl = gif.previewFallbackUrl
        val previewWidth = gif.previewWidth
        val previewHeight = gif.previewHeight
        val width = gif.width
        val height = gif.height
        val isSelected = gif.id == selectedId
        // Takes a ratio recorded earlier for this id in the shared map into account, so a cell can
        // be resized after its media has measured itself.
        val aspectRatio = commentGifPickerSheetAspectRatioFor(discoveredAspectRatios, gif)
        // Reading value subscribes this composition to the playback set, so the cell recomposes
        // when ids are added or removed.
        val isPlaying = activePlaybackIds.value.contains(gif.id)
        val shape = RoundedCornerShape(9.dp)

        // A selected cell gets an opaque 2dp white border, any other cell a faint 1dp border at 6%
        // alpha, both drawn on the same 9dp shape used for the clip.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspectRatio)
                .clip(shape)
                .then(
                    if (isSelected) Modifier.border(2.dp, Color.White, shape)
                    else Modifier.border(1.dp, Color.White.copy(alpha = 0.06f), shape)
                )
                .clickable { onSelect(gif) },
            contentAlignment = Alignment.Center
        ) {
            CommentGifMedia(
                url = mediaUrl,
                mediaType = mediaType,
                contentDescription = label,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                previewUrl = previewUrl,
                previewFallbackUrl = previewFallbackUrl,
                previewWidth = previewWidth,
                previewHeight = previewHeight,
                mediaWidth = width,
                mediaHeight = height,
                playbackEnabled = isPlaying,
                preserveIntrinsicAspectRatio = false,
                shape = shape,
                onAspectRatioAvailable = { measured ->
                    val normalized = measured.coerceIn(0.05f, 20f)
                    if (discoveredAspectRatios[gif.id] != normalized) {
                        // The measured ratio is clamped to 0.05..20, so 40f is stored as 20f. The
                        // map is written only when that value differs, which keeps repeated
                        // reports of the same ratio from causing needless state writes.
                        discoveredAspectRatios[gif.id] = normalized
                    }
                }
            )
        }
    }
}
