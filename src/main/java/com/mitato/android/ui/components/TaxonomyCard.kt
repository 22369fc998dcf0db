/*
 * Draws one clickable taxonomy tile: a square framed thumbnail, then the item's name, then its
 * count. One flag taken from the target's type picks both the frame's shape and its border, so
 * "person" entries get a circle and every other type a rounded square. The thumbnail shows the
 * loaded image when the image string is not blank, otherwise a faded first letter of the name.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mitato.android.core.model.ArchiveTermCard
import com.mitato.android.ui.theme.HexBorders
import com.mitato.android.ui.theme.HexRadius

@Composable
fun TaxonomyCard(
    item: ArchiveTermCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Exact, case-sensitive match, so a value such as "Person" gets the rounded-square styling.
    val isPerson = item.target.type == "person"
    
    Column(
        modifier = modifier.clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // fillMaxWidth with aspectRatio(1f) makes the frame as tall as the column is wide, so the
        // tile stays square whatever the image's size.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
            shape = if (isPerson) CircleShape else RoundedCornerShape(HexRadius.medium),
            color = MaterialTheme.colorScheme.surfaceVariant,
            border = if (isPerson) HexBorders.personPhoto else BorderStroke(1.dp, Color.White.copy(alpha = 0.1f))
        ) {
            Box(contentAlignment = Alignment.Center) {
                // A whitespace-only image value also counts as missing, so no load is started for
                // it.
                if (item.image.isBlank()) {
                    Text(
                        text = item.name.take(1),
                        color = Color.White.copy(alpha = 0.3f),
                        fontSize = 30.sp
                    )
                } else {
                    // Crop fills the whole square and trims the overflow, and the Surface clips
                    // the result to its circle or rounded shape.
                    AsyncImage(
                        model = item.image,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
        // One line with an ellipsis keeps every tile the same height, whatever the name's length.
        Text(
            text = item.name,
            modifier = Modifier.fillMaxWidth(),
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The count is followed by a fixed label. There is no ellipsis here, so text too long for
        // the width is cut at the edge.
        Text(
            text = "${item.count} اثر",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 9.sp,
            lineHeight = 13.sp,
            maxLines = 1
        )
    }
}
