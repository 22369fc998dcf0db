package com.mitato.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Coil can load these asset URIs; pass one as iconAsset to HeroScoreBadge.
 */
const val HERO_HEX_BADGE_ASSET = "file:///android_asset/hero_hex_badge.png"
const val HERO_IMDB_BADGE_ASSET = "file:///android_asset/hero_imdb_badge.png"

@Composable
fun HeroScoreBadge(
    iconAsset: String,
    value: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.padding(horizontal = 2.dp, vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // FillBounds stretches the image to exactly 27 by 13 dp whatever its own aspect ratio, and
        // the null description leaves the image unannounced to screen readers.
        AsyncImage(
            model = iconAsset,
            contentDescription = null,
            modifier = Modifier
                .width(27.dp)
                .height(13.dp)
                .clip(RoundedCornerShape(4.dp)),
            contentScale = ContentScale.FillBounds
        )
        Text(
            text = value,
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 9.2.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
fun MiniImdbBadge(
    imdb: Double?,
    modifier: Modifier = Modifier
) {
    // Nothing is shown without a positive rating
    if (imdb == null || imdb <= 0.0) return
    // Clip comes before background so the translucent fill takes the rounded shape, and padding
    // comes last so the content sits inside that fill.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color.Black.copy(alpha = 0.68f))
            .padding(horizontal = 3.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = HERO_IMDB_BADGE_ASSET,
            contentDescription = "IMDb",
            modifier = Modifier
                .width(16.dp)
                .height(7.dp),
            contentScale = ContentScale.FillBounds
        )
        // The rating gets one decimal place in the default locale, so 8.26 shows as "8.3" and 7.0
        // as "7.0".
        Text(
            text = String.format("%.1f", imdb),
            color = Color.White,
            fontSize = 7.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 7.sp,
            maxLines = 1
        )
    }
}
