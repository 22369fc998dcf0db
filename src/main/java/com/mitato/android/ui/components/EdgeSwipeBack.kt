/*
 * Detects a drag that starts in a narrow strip at the left edge of the modified element and calls
 * a back callback if it ends far enough to the right and mostly horizontal. Thresholds are
 * converted from dp to pixels, and drag deltas are summed for each gesture. Movement is consumed
 * once it is clearly horizontal, so other handlers skip it. The container applies this to a
 * full-size Box around its content.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

fun Modifier.edgeSwipeBack(
    enabled: Boolean = true,
    edgeWidth: Dp = 32.dp,
    triggerDistance: Dp = 72.dp,
    onBack: () -> Unit
): Modifier = composed {
    // When disabled, the modifier adds nothing and no gestures are intercepted.
    if (!enabled) return@composed this
    // The gesture block restarts only when its keys change, so this lets it call the latest onBack
    // without restarting.
    val currentOnBack by rememberUpdatedState(onBack)
    val density = LocalDensity.current
    val edgeWidthPx = with(density) { edgeWidth.toPx() }
    val triggerDistancePx = with(density) { triggerDistance.toPx() }
    // A change to density or either dp value changes these keys and restarts detection with the
    // new pixel thresholds.
    pointerInput(
        enabled,
        edgeWidthPx,
        triggerDistancePx
    ) {
        var startedFromEdge = false
        var horizontalDistance = Offset.Zero
        // At density 2, the default trigger is 144px. A total drag of (150, 100) triggers back
        // because 150 > 125, but (150, 130) does not because 150 < 162.5.
        detectDragGestures(
            onDragStart = { offset ->
                startedFromEdge = offset.x <= edgeWidthPx
                horizontalDistance = Offset.Zero
            },
            onDragEnd = {
                // Only a mostly horizontal swipe that started at the edge and went far enough counts.
                val shouldBack = startedFromEdge &&
                    horizontalDistance.x >= triggerDistancePx &&
                    horizontalDistance.x > abs(horizontalDistance.y) * 1.25f
                if (shouldBack) currentOnBack()
                startedFromEdge = false
                horizontalDistance = Offset.Zero
            },
            onDragCancel = {
                startedFromEdge = false
                horizontalDistance = Offset.Zero
            },
            onDrag = { change, drag ->
                if (!startedFromEdge) return@detectDragGestures
                horizontalDistance += drag
                if (
                    horizontalDistance.x > 0f &&
                    horizontalDistance.x > abs(horizontalDistance.y) * 1.1f
                ) {
                    // The 1.1 ratio used here is looser than the 1.25 end check, so a drag can be
                    // consumed yet still not trigger back.
                    change.consume()
                }
            }
        )
    }
}

@Composable
fun EdgeSwipeBackContainer(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable BoxScope.() -> Unit
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .edgeSwipeBack(enabled = enabled, onBack = onBack),
        content = content
    )
}
