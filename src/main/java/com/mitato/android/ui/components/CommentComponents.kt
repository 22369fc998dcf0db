/*
 * Shows a bottom sheet for choosing a comment GIF from a paged two-column staggered grid, and
 * renders a comment's text and GIF behind an optional spoiler gate. The caller owns the GIF list
 * and the loading, end and error flags; the sheet only reports selection, retry, load-more and
 * dismissal back through callbacks. Aspect ratios reported by each cell's media are stored per GIF
 * id and used to size the cells. Two pure helpers hold the ratio fallback and the load-more
 * threshold. A cap tied to device memory limits how many visible cells play at once.
 */
package com.mitato.android.ui.components

import android.app.ActivityManager
import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mitato.android.R
import com.mitato.android.core.format.displayText
import com.mitato.android.core.model.CommentGif
import com.mitato.android.core.network.errorPresentation

/**
 * Chooses one of four bodies: a full-page loader, a full-page error with retry, an empty message
 * or the grid. The choice depends on whether any GIFs exist yet, so an error after the first page
 * becomes a retry footer instead of replacing the loaded grid. Scrolling near the end calls
 * onLoadMore through commentGifPickerShouldLoadMore.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommentGifPickerSheet(
    gifs: List<CommentGif>,
    loading: Boolean,
    loadingMore: Boolean,
    endReached: Boolean,
    error: String?,
    selectedId: Int,
    onSelect: (CommentGif) -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onDismiss: () -> Unit,
) {
    // With partial expansion skipped, the sheet opens fully expanded and has no half-height
    // resting state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val gridState = rememberLazyStaggeredGridState()
    // Maps GIF id to a measured ratio, filled by onAspectRatioAvailable. Because it is a snapshot
    // state map, each write recomposes the grid so that cell resizes to the real ratio. It uses
    // remember, not rememberSaveable, so measurements are lost when the sheet leaves composition.
    val gifAspectRatios = remember { mutableStateMapOf<Int, Float>() }

    // Each cell reads its ratio through this, so a cell falls back to the declared sizes until its
    // media reports a ratio.
    fun aspectRatioFor(gif: CommentGif): Float = commentGifPickerSheetAspectRatioFor(gifAspectRatios, gif)

    val context = LocalContext.current
    // Allows two playing cells when the device reports low RAM, runs below API 29 (Q) or has a
    // memory class under 256 MB, and four otherwise. For example, a memory class of 192 gives 2.
    // If the ActivityManager lookup returns null, the memory class falls back to 0, so the device
    // counts as low memory.
    val gifCellCap = remember(context) {
        val activityManager = context.getSystemService(ActivityManager::class.java)
        val lowMemory = activityManager?.isLowRamDevice == true ||
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            (activityManager?.memoryClass ?: 0) < 256
        if (lowMemory) 2 else 4
    }
    // Takes the GIF ids of laid-out cells in layout order, drops repeats and keeps the first
    // gifCellCap of them. With visible indices 4 to 9 and a cap of 2, only the GIFs at 4 and 5
    // play. Footer items have indices at or past gifs.size, so getOrNull skips them. Being keyed
    // on gifs keeps the set from reading a stale list.
    val visibleGifIds by remember(gridState, gifs, gifCellCap) {
        derivedStateOf {
            gridState.layoutInfo.visibleItemsInfo
                .mapNotNull { item -> gifs.getOrNull(item.index)?.id }
                .distinct()
                .take(gifCellCap)
                .toSet()
        }
    }

    // The keys restart this effect whenever the item count or any flag changes, so the collector
    // never checks against stale values. On restart, snapshotFlow emits the current last index
    // again, so a finished page is re-checked without any further scrolling. An index of -1 means
    // nothing is laid out yet.
    LaunchedEffect(gridState, gifs.size, loadingMore, endReached, error) {
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.maxOfOrNull { item -> item.index } ?: -1 }
            .collect { lastVisibleIndex ->
                if (commentGifPickerShouldLoadMore(
                        visibleIndex = lastVisibleIndex,
                        itemCount = gifs.size,
                        loadingMore = loadingMore,
                        endReached = endReached,
                        error = error,
                    )
                ) {
                    // Until the caller turns loadingMore on, each further change of the last
                    // visible index that still passes the check calls this again.
                    onLoadMore()
                }
            }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = Color.White,
    ) {
        // The content is capped at 76% of the sheet's available height, so the grid scrolls inside
        // that area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.76f)
                .padding(top = 10.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = "انتخاب GIF",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                )
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_close),
                        contentDescription = "بستن",
                        modifier = Modifier.size(18.dp),
                        tint = Color.White.copy(alpha = 0.86f),
                    )
                }
            }

            when {
                // Branch order matters: a full-page loader or error only replaces an empty list,
                // and once GIFs exist the grid is shown and errors move to the footer.
                loading && gifs.isEmpty() -> {
                    FullPageLoading(modifier = Modifier.fillMaxSize())
                }

                !error.isNullOrBlank() && gifs.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // The isNullOrBlank check above guarantees error is non-null here;
                        // errorPresentation turns the raw string into the shown message.
                        Text(
                            text = errorPresentation(error).message,
                            color = Color.White.copy(alpha = 0.62f),
                            fontSize = 10.5.sp,
                        )
                        // Separates the error message from the retry button.
                        Spacer(modifier = Modifier.height(10.dp))
                        Surface(
                            modifier = Modifier.clickable(onClick = onRetry),
                            shape = RoundedCornerShape(10.dp),
                            color = Color.White,
                        ) {
                            Text(
                                text = "تلاش دوباره",
                                color = Color.Black,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                            )
                        }
                    }
                }

                // This branch is reached only when the list is empty, not loading and without an
                // error, meaning the source has no GIFs.
                gifs.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "هنوز GIFی اضافه نشده است.",
                            color = Color.White.copy(alpha = 0.58f),
                            fontSize = 11.sp,
                        )
                    }
                }

                else -> {
                    // Two fixed columns. The 36 dp bottom padding keeps the last cell and the
                    // footer clear of the sheet's bottom edge.
                    LazyVerticalStaggeredGrid(
                        columns = StaggeredGridCells.Fixed(2),
                        modifier = Modifier.fillMaxSize(),
                        state = gridState,
                        contentPadding = PaddingValues(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 36.dp),
                        verticalItemSpacing = 7.dp,
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        // Keying by id keeps each cell's composition, and with it its playback and
                        // reported ratio, tied to the same GIF as pages are appended. Lazy grid
                        // keys must be unique, so the list must not hold two GIFs with the same
                        // id. The selected GIF gets a solid white border; the rest get a faint
                        // one.
                        items(
                            items = gifs,
                            key = { it.id },
                        ) { gif ->
                            CommentGifMedia(
                                url = gif.url,
                                mediaType = gif.mediaType,
                                contentDescription = gif.label.ifBlank { "GIF دیدگاه" },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(aspectRatioFor(gif))
                                    .clip(RoundedCornerShape(14.dp))
                                    .border(
                                        width = 1.dp,
                                        color = if (gif.id == selectedId) Color.White else Color.White.copy(alpha = 0.1f),
                                        shape = RoundedCornerShape(14.dp),
                                    )
                                    .clickable { onSelect(gif) },
                                contentScale = ContentScale.Fit,
                                previewUrl = gif.previewUrl,
                                previewFallbackUrl = gif.previewFallbackUrl,
                                previewWidth = gif.previewWidth,
                                previewHeight = gif.previewHeight,
                                mediaWidth = gif.width,
                                mediaHeight = gif.height,
                                playbackEnabled = visibleGifIds.contains(gif.id),
                                // The cell is sized by aspectRatioFor, which reads the ratios
                                // measured here.
                                preserveIntrinsicAspectRatio = false,
                                shape = RoundedCornerShape(0.dp),
                                onAspectRatioAvailable = { ratio -> gifAspectRatios[gif.id] = ratio },
                            )
                        }

                        // The footer's index equals gifs.size, which also passes the load-more
                        // threshold, but loadingMore blocks a second request while it shows.
                        if (loadingMore) {
                            item(span = StaggeredGridItemSpan.FullLine) {
                                LoadingMoreFooter()
                            }
                        }

                        // Shown only when no page is loading, so the spinner and the retry row
                        // never appear together. While error is set,
                        // commentGifPickerShouldLoadMore stays false, so paging resumes only after
                        // a tap on onRetry leads the caller to clear the error.
                        if (!error.isNullOrBlank() && !loadingMore) {
                            item(span = StaggeredGridItemSpan.FullLine) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(onClick = onRetry)
                                        .padding(vertical = 14.dp),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Text(
                                        text = "تلاش دوباره برای ادامه GIFها",
                                        color = Color.White,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a tap-to-reveal placeholder for an unrevealed spoiler; otherwise shows the formatted text
 * and the GIF, with smaller sizes when compact.
 */
@Composable
fun CommentContentBlock(
    commentId: Int,
    content: String,
    spoiler: Boolean,
    gif: CommentGif?,
    compact: Boolean,
) {
    // Non-spoiler comments start revealed. The saved state survives configuration changes and
    // being scrolled away. Keying on commentId and spoiler resets it when the slot shows another
    // comment or the spoiler flag changes.
    var revealed by rememberSaveable(commentId, spoiler) { mutableStateOf(!spoiler) }

    if (spoiler && !revealed) {
        // The whole placeholder is the tap target; one tap reveals the comment for as long as the
        // saved state is kept.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { revealed = true },
            shape = RoundedCornerShape(10.dp),
            color = Color.White.copy(alpha = 0.06f),
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f)),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Text(
                    text = "اسپویل",
                    color = Color.White,
                    fontSize = if (compact) 9.sp else 9.5.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    text = "برای نمایش بزن",
                    color = Color.White.copy(alpha = 0.58f),
                    fontSize = if (compact) 9.sp else 9.5.sp,
                )
            }
        }
        // Returning early means neither the text nor the GIF is composed, and so no media loads,
        // until the placeholder is tapped.
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Only the formatted result decides visibility, so a comment whose text formats to blank
        // shows just its GIF.
        val text = displayText(content)
        if (text.isNotBlank()) {
            Text(
                text = text,
                color = Color.White.copy(alpha = if (compact) 0.72f else 0.84f),
                fontSize = if (compact) 10.sp else 11.sp,
                lineHeight = if (compact) 16.sp else 18.sp,
            )
        }
        // A GIF with a blank URL is skipped, so the block may render nothing at all.
        if (gif != null && gif.url.isNotBlank()) {
            // Only the width is fixed here, at 126 dp compact or 154 dp otherwise. Unlike the
            // picker cells, this call passes no aspect-ratio modifier or preserve flag.
            CommentGifMedia(
                url = gif.url,
                mediaType = gif.mediaType,
                contentDescription = gif.label.ifBlank { "GIF دیدگاه" },
                modifier = Modifier.width(if (compact) 126.dp else 154.dp),
                contentScale = ContentScale.Fit,
                previewUrl = gif.previewUrl,
                previewFallbackUrl = gif.previewFallbackUrl,
                previewWidth = gif.previewWidth,
                previewHeight = gif.previewHeight,
                mediaWidth = gif.width,
                mediaHeight = gif.height,
                shape = RoundedCornerShape(if (compact) 10.dp else 14.dp),
            )
        }
    }
}

// Known ratio first, then preview size, then original size.
internal fun commentGifPickerSheetAspectRatioFor(gifAspectRatios: Map<Int, Float>, gif: CommentGif): Float {
    // A ratio reported by the media wins over every declared size.
    gifAspectRatios[gif.id]?.let { return it }
    // Width and height each fall back to the original size on their own. Preview 0×0 with an
    // original of 480×270 gives 1.78. A preview width of 200 with a preview height of 0 and an
    // original height of 300 mixes the two sources to give 0.67.
    val width = if (gif.previewWidth > 0) gif.previewWidth else gif.width
    val height = if (gif.previewHeight > 0) gif.previewHeight else gif.height
    if (width > 0 && height > 0) {
        // The clamp keeps extreme shapes usable: 10×1000 would give 0.01 and becomes 0.05, while
        // 2000×10 becomes 20.
        return (width.toFloat() / height).coerceIn(0.05f, 20f)
    }
    // Used when either chosen dimension is zero or negative, so an unmeasured cell is slightly
    // wider than tall.
    return 1.15f
}

/**
 * Asks for the next page once the last visible index is within five items of the end, e.g. 20
 * gifs trigger from index 15, unless a page is loading, the end is reached or the last load failed.
 */
internal fun commentGifPickerShouldLoadMore(
    visibleIndex: Int,
    itemCount: Int,
    loadingMore: Boolean,
    endReached: Boolean,
    error: String?,
): Boolean =
    itemCount > 0 && visibleIndex >= itemCount - 1 - 4 && !loadingMore && !endReached && error.isNullOrBlank()

/**
 * A full-width centred spinner that the picker grid places as a full-line footer while the next
 * page loads.
 */
@Composable
internal fun LoadingMoreFooter() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 14 dp vertical padding on the box gives the 22 dp spinner room between the last row
        // and the grid's bottom padding.
        MitaToLoader(size = 22.dp)
    }
}
