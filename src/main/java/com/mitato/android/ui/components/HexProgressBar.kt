/*
 * Draws a horizontal progress bar: a rounded track of the given height, with a filled segment
 * whose width is the clamped progress fraction of the track. The fill grows from the right edge,
 * and only the track is drawn when progress is zero or less.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

@Composable
fun HexProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = 4.dp,
    progressColor: Color = MaterialTheme.colorScheme.primary,
    trackColor: Color = MaterialTheme.colorScheme.surfaceVariant
) {
    // Forced left-to-right so CenterEnd below always means the right edge, even in right-to-left
    // locales.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Corner radius is half the height, e.g. 2.dp for 4.dp, giving fully round ends; the clip
        // also trims the inner fill to that shape.
        Box(
            modifier = modifier
                .height(height)
                .clip(RoundedCornerShape(height / 2))
                .background(trackColor)
        ) {
            // For example, 1.5 becomes 1 and -0.2 becomes 0.
            val fillFraction = progress.coerceIn(0f, 1f)
            if (fillFraction > 0f) {
                // Fill is anchored to the end edge and never narrower than 1% once there is progress.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxWidth(fillFraction.coerceAtLeast(0.01f))
                        .fillMaxHeight()
                        .background(progressColor)
                )
            }
        }
    }
}
