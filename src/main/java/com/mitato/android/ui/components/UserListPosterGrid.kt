/*
 * Draws one row of a poster grid from a list of title cards and turns taps into callbacks that
 * receive the card's id. Each card becomes a cropped image with a rating badge, plus optional info
 * and remove buttons that appear only when their callbacks are given. Padding spacers after the
 * cards keep the column widths equal when the row is short.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mitato.android.R
import com.mitato.android.core.model.TitleCard

/**
 * One row of the user's custom-lists poster grid: up to three 2:3 posters side by side.
 * Missing slots are filled with spacers so every poster keeps the same width.
 */
@Composable
fun UserListPosterGridRow(
    row: List<TitleCard>,
    onTitle: (Int) -> Unit,
    onInfo: ((Int) -> Unit)? = null,
    onRemove: ((Int) -> Unit)? = null,
) {
    // The 2.dp spacing sits between every child, including the padding spacers, so a short row
    // keeps the same gaps and widths as a full one.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Every card and every spacer has weight 1. If POSTER_GRID_COLUMNS is 3 and the row holds
        // two cards, each of the three slots takes a third of the width that is left after the
        // gaps.
        row.forEach { c ->
            Box(
                Modifier
                    .weight(1f)
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(2.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { onTitle(c.id) },
            ) {
                // If the poster URL is blank, the backdrop is loaded instead. The alt text
                // likewise uses the English title when the Persian title is blank. Crop fills the
                // 2:3 box and cuts off any overflow.
                AsyncImage(
                    model = c.poster.ifBlank { c.backdrop },
                    contentDescription = c.titleFa.ifBlank { c.titleEn },
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // The badge is placed after the image, so it draws on top of it.
                MiniImdbBadge(c.imdb, Modifier.align(Alignment.TopStart).padding(5.dp))
                // The info button is added last in the Box, so it sits above the poster. A tap on
                // it goes to onInfo rather than to the poster's onTitle click.
                if (onInfo != null) {
                    Box(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(7.dp)
                            .size(24.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.55f))
                            .border(1.dp, Color.White.copy(alpha = 0.14f), CircleShape)
                            .clickable { onInfo(c.id) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_info),
                            contentDescription = "اطلاعات",
                            modifier = Modifier.size(13.dp),
                            tint = Color.White,
                        )
                    }
                }
                // The remove button sits in the top-end corner, opposite the rating badge in the
                // top-start corner, so the two never overlap.
                if (onRemove != null) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(5.dp)
                            .size(24.dp)
                            .clickable { onRemove(c.id) },
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.background.copy(alpha = 0.82f),
                        border = BorderStroke(0.6.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f)),
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_close),
                            contentDescription = "حذف از لیست",
                            modifier = Modifier.padding(6.dp),
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
        }
        // Kotlin's repeat runs zero times for a count of zero or less, so a row with more cards
        // than POSTER_GRID_COLUMNS adds no spacers.
        repeat(POSTER_GRID_COLUMNS - row.size) {
            // The spacer keeps the same 2:3 ratio as a poster, so it takes the same width and
            // height.
            Spacer(
                Modifier
                    .weight(1f)
                    .aspectRatio(2f / 3f),
            )
        }
    }
}
