/*
 * Draws a 17 dp circle in the primary colour with the notification count centred in it. Nothing is
 * drawn when the count is zero or negative.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun NotificationCountBadge(
    count: Int,
    modifier: Modifier = Modifier
) {
    // The early return means no empty circle takes up space in the layout.
    if (count <= 0) return

    Box(
        modifier = modifier
            .size(17.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center
    ) {
        // Counts of 100 or more show the fixed text +99, so no more than three characters need to
        // fit in the small circle at this font size.
        Text(
            text = if (count > 99) "+99" else count.toString(),
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = 6.8.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
    }
}
