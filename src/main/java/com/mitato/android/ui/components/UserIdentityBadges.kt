/*
 * Shows a user's name beside up to three identity badge icons loaded from URLs. UserNameWithBadges
 * forces a left-to-right row so the badges always sit to the left of the name, whatever the app's
 * layout direction, while the name still takes its text direction from its own content.
 * UserIdentityBadges filters and caps the badge list and hands each badge to IdentityBadgeIcon,
 * which loads the image and tints it white.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.CompositionLocalProvider
import coil.compose.AsyncImage
import com.mitato.android.core.model.IdentityBadge
import com.mitato.android.ui.theme.lahzehFontFamily

/**
 * size sets both the width and height of each icon, and the gap between icons is fixed at 3.dp.
 */
@Composable
fun UserIdentityBadges(
    badges: List<IdentityBadge>,
    modifier: Modifier = Modifier,
    size: Dp = 13.dp,
) {
    // Blank-URL badges are dropped before capping, so five badges whose first two URLs are blank
    // yield the third, fourth and fifth.
    val visible = badges.filter { it.iconUrl.isNotBlank() }.take(3)
    // Returning early emits no layout node, so an empty badge group adds no 5.dp gap beside the
    // name.
    if (visible.isEmpty()) return

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        visible.forEach { badge ->
            IdentityBadgeIcon(
                badge = badge,
                size = size
            )
        }
    }
}

@Composable
fun UserNameWithBadges(
    name: String,
    badges: List<IdentityBadge>,
    modifier: Modifier = Modifier,
    badgeSize: Dp = 12.dp,
    fontSize: TextUnit = 13.sp,
    fontWeight: FontWeight = FontWeight.Black,
    color: Color = MaterialTheme.colorScheme.onSurface,
    maxLines: Int = 1,
) {
    // Forcing Ltr fixes the child order with badges on the left, and Alignment.End packs both
    // children to the right edge when the row is wider than they are.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            UserIdentityBadges(
                badges = badges,
                size = badgeSize
            )

            // ContentOrRtl lays out the name by its own script and falls back to right-to-left
            // when the content gives no direction, despite the Ltr provider above.
            Text(
                text = name,
                color = color,
                fontSize = fontSize,
                fontWeight = fontWeight,
                fontFamily = lahzehFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = maxLines,
                style = TextStyle(textDirection = TextDirection.ContentOrRtl)
            )
        }
    }
}

@Composable
private fun IdentityBadgeIcon(
    badge: IdentityBadge,
    size: Dp
) {
    // The white tint replaces the image's own colours, so every badge renders as a white
    // silhouette.
    AsyncImage(
        model = badge.iconUrl,
        contentDescription = badge.name,
        modifier = Modifier.size(size),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(Color.White)
    )
}
