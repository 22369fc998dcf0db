/*
 * Shows a top header bar while a lazy list or grid sits at the top or scrolls up, and hides it
 * while the content scrolls down. The private helper watches the first visible item index and
 * offset, compares each new pair with the previous one, and keeps a visibility flag. The public
 * overloads pass that flag back to the caller, who hands it to ScrollAwareHeader.
 * ScrollAwareHeader animates a gradient bar with an optional back button, wordmark and title.
 * hexHeaderContentTopPadding lets content start below the status bar and the bar.
 */
package com.mitato.android.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.mitato.android.ui.theme.HexMotion

/**
 * Used both in the content top padding and in the header box, so changing it keeps content and bar
 * aligned.
 */
private val HeaderBarHeight = 52.dp

/**
 * The gradient runs this far below the bar, so the header box is 82dp tall plus the status bar
 * inset.
 */
private val HeaderGradientTail = 30.dp

private val HeaderHorizontalPadding = 12.dp

/** Top padding that starts the content below the header. */
@Composable
fun hexHeaderContentTopPadding(): Dp =
    WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + HeaderBarHeight + 8.dp

/**
 * All three states are remembered against key, so a new scroll state starts again as visible with
 * a previous position of (0, 0).
 */
@Composable
private fun rememberScrollAwareHeaderVisible(
    key: Any,
    position: () -> Pair<Int, Int>,
): Boolean {
    val headerVisible = remember(key) { mutableStateOf(true) }
    val previousIndex = remember(key) { mutableStateOf(0) }
    val previousOffset = remember(key) { mutableStateOf(0) }

    // Restarts the collection whenever key changes; snapshotFlow emits only when the read pair
    // differs from the last emitted one.
    LaunchedEffect(key) {
        snapshotFlow { position() }.collect { (index, offset) ->
            when {
                // Checked first, so near the top the header always shows even while moving down:
                // going from (0, 0) to (0, 3) keeps it visible.
                index == 0 && offset <= 4 -> headerVisible.value = true
                // Downward movement hides it: (2, 100) to (2, 140) hides it, and so does (2, 500)
                // to (3, 0), because the index grew.
                index > previousIndex.value ||
                    (index == previousIndex.value && offset > previousOffset.value) -> headerVisible.value =
                    false
                // Upward movement shows it again, for example (3, 0) to (2, 480); a pair equal to
                // the previous one matches no branch and leaves the flag as it is.
                index < previousIndex.value ||
                    (index == previousIndex.value && offset < previousOffset.value) -> headerVisible.value =
                    true
            }
            // Runs after every emission, including the near-top case, so the next comparison
            // always uses the latest position.
            previousIndex.value = index
            previousOffset.value = offset
        }
    }

    // Reading the state during composition makes the caller recompose when the flag flips.
    return headerVisible.value
}

@Composable
fun rememberScrollAwareHeaderVisible(state: LazyListState): Boolean =
    rememberScrollAwareHeaderVisible(state) {
        // The scroll state itself is the key, so each list gets its own tracking.
        state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset
    }

@Composable
fun rememberScrollAwareHeaderVisible(state: LazyGridState): Boolean =
    rememberScrollAwareHeaderVisible(state) {
        state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset
    }

@Composable
fun ScrollAwareHeader(
    visible: Boolean,
    modifier: Modifier = Modifier,
    title: String? = null,
    showHomeLogo: Boolean = false,
    onBack: (() -> Unit)? = null,
) {
    // zIndex 20 draws the header above its siblings; it enters from a third of its height above
    // and exits upward by half its height.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier
            .fillMaxWidth()
            .zIndex(20f),
        enter = fadeIn(animationSpec = tween(HexMotion.Fast)) +
            slideInVertically(animationSpec = tween(HexMotion.Fast)) { -it / 3 },
        exit = fadeOut(animationSpec = tween(HexMotion.Fast)) +
            slideOutVertically(animationSpec = tween(HexMotion.Fast)) { -it / 2 },
    ) {
        // The background is applied before statusBarsPadding, so the dark gradient also covers the
        // status bar area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = .72f),
                        .52f to Color.Black.copy(alpha = .38f),
                        1f to Color.Transparent,
                    ),
                )
                .statusBarsPadding()
                .height(HeaderBarHeight + HeaderGradientTail),
        ) {
            // Forcing Ltr keeps the back button on the left and the wordmark on the right under
            // any locale.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(HeaderBarHeight)
                        .padding(horizontal = HeaderHorizontalPadding),
                ) {
                    onBack?.let {
                        MitatoBackButton(onClick = it, modifier = Modifier.align(Alignment.CenterStart))
                    }
                    if (showHomeLogo) {
                        MitatoWordmark(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .width(92.dp)
                                .height(26.dp),
                        )
                    }
                    // Blank titles are skipped; with a back button, 52dp of start padding keeps
                    // the title from overlapping it.
                    title?.takeIf { it.isNotBlank() }?.let { pageTitle ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .align(Alignment.Center)
                                .padding(start = if (onBack != null) 52.dp else 0.dp),
                            contentAlignment = Alignment.CenterEnd,
                        ) {
                            // Rtl applies only to the text, so its direction defaults
                            // right-to-left while the surrounding alignment stays in the outer Ltr
                            // context.
                            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                                Text(
                                    text = pageTitle,
                                    color = MaterialTheme.colorScheme.onBackground,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Black,
                                    maxLines = 1,
                                    softWrap = false,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
