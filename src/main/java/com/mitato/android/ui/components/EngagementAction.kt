/*
 * Draws a pill-shaped, clickable engagement button with an icon and an optional abbreviated count.
 * The compact flag picks every size value, the enabled and active flags pick the container and
 * tint colours, and formatEngagementCount turns the raw count into its short label. The content
 * row is always laid out left to right.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

/**
 * Nothing is drawn for the count when it is null, but a count of 0 still shows "0".
 */
@Composable
fun MitatoEngagementAction(
    icon: Int,
    contentDescription: String,
    count: Int?,
    active: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = true
) {
    val accent = MaterialTheme.colorScheme.primary
    // Each size pair is chosen by compact, so the compact and regular variants change together;
    // containerHeight also sets the minimum width and corner radius below.
    val containerHeight = if (compact) 34.dp else 38.dp
    val iconSize = if (compact) 14.dp else 16.dp
    val horizontalPadding = if (compact) 7.dp else 9.dp
    val contentGap = if (compact) 4.dp else 5.dp
    val countFontSize = if (compact) 8.25.sp else 9.5.sp
    val countLineHeight = if (compact) 9.5.sp else 11.sp
    // A corner radius of half the height makes the ends fully round, and the minimum width equal
    // to the height keeps an icon-only button at least circular.
    Surface(
        modifier = modifier
            .height(containerHeight)
            .widthIn(min = containerHeight)
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(containerHeight / 2),
        color = if (enabled) Color.White.copy(alpha = 0.11f) else Color.White.copy(alpha = 0.065f)
    ) {
        // Forcing left-to-right keeps the icon before the count even in right-to-left locales.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = horizontalPadding),
                    horizontalArrangement = Arrangement.spacedBy(contentGap),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(icon),
                        contentDescription = contentDescription,
                        modifier = Modifier.size(iconSize),
                        tint = if (active) accent else Color.White.copy(alpha = 0.90f)
                    )
                    if (count != null) {
                        Text(
                            text = formatEngagementCount(count),
                            color = if (active) accent else Color.White.copy(alpha = 0.82f),
                            fontSize = countFontSize,
                            fontWeight = FontWeight.Bold,
                            lineHeight = countLineHeight,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

/**
 * Negative values clamp to 0, and values below 10,000 are shown in full, so 9999 stays "9999".
 */
private fun formatEngagementCount(value: Int): String {
    val safeValue = value.coerceAtLeast(0)
    return when {
        // Locale.US fixes the decimal separator as ".", which the replace relies on. For example,
        // 2,000,000 formats as "2.0M" and becomes "2M", while 12,345 becomes "12.3K".
        safeValue >= 1_000_000 -> "%.1fM".format(Locale.US, safeValue / 1_000_000f).replace(".0M", "M")
        safeValue >= 10_000 -> "%.1fK".format(Locale.US, safeValue / 1_000f).replace(".0K", "K")
        else -> safeValue.toString()
    }
}
