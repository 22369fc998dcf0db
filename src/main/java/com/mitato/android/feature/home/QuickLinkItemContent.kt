/*
 * Draws one quick link as a bordered, rounded pill button inside a lazy list, reading the link by
 * index from a shared list. Tapping it runs a remembered QuickLinkClick that forwards the link's
 * target to onNavigateTarget.
 */
package com.mitato.android.feature.home

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mitato.android.core.model.AppMoreTarget
import com.mitato.android.core.model.AppQuickLink

internal class QuickLinkItemContent(
    private val items: List<Any>,
    private val shape: RoundedCornerShape,
    private val onNavigateTarget: (AppMoreTarget) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry at this index must be an AppQuickLink: any other type throws
        // ClassCastException, and an index out of range throws IndexOutOfBoundsException.
        val link = items[index] as AppQuickLink
        // Keyed on both the callback and the link, so the same click object is reused across
        // recompositions until either one changes.
        val onClick = remember(onNavigateTarget, link) { QuickLinkClick(onNavigateTarget, link) }
        // Clip comes before clickable so the ripple stays inside the rounded shape, and padding
        // comes after clickable so the whole pill, not only the text, takes the tap.
        Box(
            modifier = Modifier
                .height(38.dp)
                .clip(shape)
                .border(1.dp, Color.White.copy(alpha = 0.14f), shape)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label stays on one line and is cut with an ellipsis when it is wider than the
            // pill.
            Text(
                text = link.label,
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
