/*
 * Shows a titled horizontal strip of user-list cards and reports the id of a tapped list.
 * UserListsCarousel measures the width it gets, sizes every card from it and lays the cards out in
 * a LazyRow. UserListCarouselCard draws one summary as a cover mosaic, a title line and an owner
 * row. UserListCoverMosaic turns up to four cover URLs into a 2x2 tile grid, and only summaries
 * with a positive id pass their id to the caller's onList callback.
 */
package com.mitato.android.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mitato.android.R
import com.mitato.android.core.model.UserListSummary
import com.mitato.android.ui.components.HexSectionTitle
import com.mitato.android.ui.components.MitatoAvatarImage
import com.mitato.android.ui.theme.HexRadius

/**
 * Passed to carouselItemWidth together with the measured width and the gap, so changing it changes
 * the width of every card.
 */
private const val USER_LIST_VISIBLE_ITEMS = 2.1f

@Composable
fun UserListsCarousel(
    title: String,
    lists: List<UserListSummary>,
    onList: (Int) -> Unit
) {
    // An empty list draws nothing, not even the section title, so the section takes no space.
    if (lists.isEmpty()) return
    // The same gap separates the title from the row and the cards from each other, and it is also
    // fed into the width calculation.
    val spacing = 10.dp
    Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
        HexSectionTitle(title, false)
        // BoxWithConstraints exposes maxWidth, so card width follows the space the carousel is
        // given rather than a fixed size.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The whole box width is passed here; the 12.dp content padding on the row below is
            // not subtracted first.
            val itemWidth = carouselItemWidth(maxWidth, USER_LIST_VISIBLE_ITEMS, spacing)
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(spacing)
            ) {
                // Keys must be unique: a repeated id makes LazyRow throw. Cards keep their state
                // by id when the list is reordered; lists without an id are keyed by place.
                items(lists.size, key = { lists[it].id.takeIf { id -> id > 0 } ?: "list-$it" }) { index ->
                    val summary = lists[index]
                    // Every card gets this same width, and its height follows from the square
                    // mosaic plus two text lines.
                    UserListCarouselCard(summary, Modifier.width(itemWidth)) {
                        // This check and the disabled clickable on the card both keep an id of 0
                        // or below from reaching onList.
                        if (summary.id > 0) onList(summary.id)
                    }
                }
            }
        }
    }
}

@Composable
internal fun UserListCarouselCard(
    summary: UserListSummary,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Falls back to the username without its "@", then to a generic label.
    val ownerName = summary.ownerName.ifBlank { summary.ownerUsername.removePrefix("@") }.ifBlank { "کاربر" }

    // With clickable disabled, a card without a positive id ignores taps and shows no press
    // feedback.
    Column(
        modifier = modifier.clickable(enabled = summary.id > 0, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // aspectRatio(1f) on the full card width makes the mosaic a square as wide as the card.
        UserListCoverMosaic(
            covers = summary.covers,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
        )
        Text(
            summary.title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MitatoAvatarImage(
                url = summary.ownerAvatar,
                contentDescription = ownerName,
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
            )
            // weight(1f) gives the name the width that the avatar and the count leave, so a long
            // name is ellipsized instead of pushing the count out of the row.
            Text(
                ownerName,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 9.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                "${summary.itemsCount} عنوان",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 8.5.sp,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun UserListCoverMosaic(covers: List<String>, modifier: Modifier = Modifier) {
    // Only the first four covers are used, and a shorter list leaves the remaining slots empty.
    val normalizedCovers = covers.take(4)
    // 2x2 grid of covers, filled column by column.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(HexRadius.card))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.Top
    ) {
        repeat(2) { columnIndex ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                // The slot index is columnIndex * 2 + rowIndex, so column 0 holds covers 0 and 1
                // from top to bottom and column 1 holds covers 2 and 3. With three covers, the
                // bottom-right slot (index 3) gets null from getOrNull.
                repeat(2) { rowIndex ->
                    val cover = normalizedCovers.getOrNull(columnIndex * 2 + rowIndex)
                    // Each tile takes half the column height through weight, and its tinted
                    // background shows behind the placeholder icon and behind an image that has
                    // not loaded yet.
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.74f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Null and blank URLs both show the placeholder, so a blank entry still
                        // fills its own slot and later covers do not shift.
                        if (!cover.isNullOrBlank()) {
                            AsyncImage(
                                model = cover,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            // The icon is drawn at 22% alpha, so empty tiles stay faint against
                            // the tile background.
                            Icon(
                                painter = painterResource(R.drawable.ic_profile_tab_lists),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.22f)
                            )
                        }
                    }
                }
            }
        }
    }
}
