/*
 * Shows another user's public profile from the state of a PublicUserProfileViewModel. The screen
 * shows a loader, an error with retry, or the profile content, and always draws the top bar and
 * the title info sheet above it. The content stacks a header, then either a private-account
 * notice, a placeholder for no public sections, or a tab row with one section below it. The same
 * `sections` flags decide both which tabs and which header stats appear. Title, list, comment and
 * honors taps go out through callbacks, while the info sheet is driven by a title id held locally.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.mitato.android.R
import com.mitato.android.core.model.AccountCommentActivity
import com.mitato.android.core.model.AccountUser
import com.mitato.android.core.model.PublicUserProfilePayload
import com.mitato.android.core.model.TitleCard
import com.mitato.android.core.model.UserListSummary
import com.mitato.android.feature.titleinfo.TitleInfoSheet
import com.mitato.android.ui.components.AccountChildTopBar
import com.mitato.android.ui.components.ErrorState
import com.mitato.android.ui.components.MitaToLoader
import com.mitato.android.ui.components.MitatoAvatarImage
import com.mitato.android.ui.components.UserListPosterGridRow
import com.mitato.android.ui.components.UserNameWithBadges

/**
 * Entry composable for the screen. It collects the view model state with lifecycle awareness and
 * picks exactly one body: the loader, the error, or the content. onHonors defaults to a no-op, so
 * the honors row is clickable but does nothing unless a caller supplies it.
 */
@Composable
fun PublicUserProfileScreen(
    onBack: () -> Unit,
    onTitle: (Int) -> Unit,
    onComment: (AccountCommentActivity) -> Unit,
    onList: (Int) -> Unit,
    onHonors: (Int) -> Unit = {},
    model: PublicUserProfileViewModel = viewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()
    val profile = state.profile
    // Holds the id of the title whose info sheet is open, or null. Because it is saveable, an open
    // sheet comes back after a configuration change.
    var titleId by rememberSaveable { mutableStateOf<Int?>(null) }

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // Branch order matters here. The loader is shown only while loading with no profile yet.
        // During a refresh, a profile that is already loaded stays on screen instead of flashing
        // the loader.
        when {
            state.loading && profile == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                MitaToLoader(size = 34.dp)
            }
            // Reached when there is no profile and loading has finished. The message is
            // state.error or a fixed fallback, and retry calls model.refresh.
            profile == null -> ErrorState(
                message = state.error ?: "پروفایل کاربر در دسترس نیست",
                onRetry = model::refresh,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 46.dp),
            )
            else -> CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                PublicProfileContent(
                    payload = profile,
                    onComment = onComment,
                    onTitle = onTitle,
                    onInfo = { titleId = it },
                    onList = onList,
                    onHonors = onHonors,
                )
            }
        }

        // The top bar and sheet are emitted after the body inside the same Box, so they draw on
        // top of it. The content's 58 dp top padding keeps its first item clear of the bar. The
        // bar gets a null user while no profile is loaded and falls back to its default title.
        PublicProfileTopBar(profile?.user, onBack)
        TitleInfoSheet(
            titleId = titleId,
            onDismiss = { titleId = null },
        )
    }
}

@Composable
private fun PublicProfileTopBar(user: AccountUser?, onBack: () -> Unit) {
    val username = user?.username.orEmpty().removePrefix("@").ifBlank { user?.resolvedName().orEmpty() }
    AccountChildTopBar(
        title = username.ifBlank { "پروفایل کاربر" },
        onBack = onBack,
    )
}

/**
 * Lays out the profile as one LazyColumn. The tab list and the selected tab are derived on every
 * recomposition from payload.sections.
 */
@Composable
private fun PublicProfileContent(
    payload: PublicUserProfilePayload,
    onComment: (AccountCommentActivity) -> Unit,
    onTitle: (Int) -> Unit,
    onInfo: (Int) -> Unit,
    onList: (Int) -> Unit,
    onHonors: (Int) -> Unit,
) {
    // A tab is kept only when its section key maps to true, so a missing key or false hides it.
    // Tabs keep the declaration order of PublicProfileTab.entries.
    val tabs = PublicProfileTab.entries.filter { tab ->
        when (tab) {
            PublicProfileTab.Collection -> payload.sections["bookmarks"] == true
            PublicProfileTab.Lists -> payload.sections["lists"] == true
            PublicProfileTab.Comments -> payload.sections["comments"] == true
        }
    }
    // The selection is stored as the tab's name string and keyed by user id. Opening another user
    // starts again at that user's first visible tab. When no tabs are visible, it starts as an
    // empty string.
    var selected by rememberSaveable(payload.user.id) { mutableStateOf(tabs.firstOrNull()?.name.orEmpty()) }
    // If the saved name no longer matches a visible tab, for example because a refresh turned that
    // section off, the first visible tab is used. The result is null only when tabs is empty.
    val active = tabs.firstOrNull { it.name == selected } ?: tabs.firstOrNull()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 0.dp, top = 58.dp, end = 0.dp, bottom = 118.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // The header is always the first item, whatever the privacy and section flags are.
        item(key = "profile-header") { InstagramStyleHeader(payload, onHonors) }

        // The privacy check comes before the tab check. A private profile shows only the header
        // and the lock notice, even if some section flags are true.
        if (payload.isPrivate) {
            item(key = "private-profile") { PublicPrivateState() }
            // return@LazyColumn stops adding items, so no tabs or grids follow.
            return@LazyColumn
        }

        // This is only reached for public profiles, when every section flag is off or missing.
        if (tabs.isEmpty()) {
            item(key = "no-public-activity") { NoPublicActivity() }
            return@LazyColumn
        }

        item(key = "profile-tabs") {
            InstagramStyleTabs(tabs, active, onSelect = { selected = it.name })
        }

        // There is one item per active tab, with a stable key for each. active cannot be null
        // here, because empty tabs returned earlier; the null branch only makes the when
        // exhaustive.
        when (active) {
            PublicProfileTab.Collection -> item(key = "collection-grid-favorites") {
                PublicPosterGrid(payload.previews.favorites, "هنوز عنوان ذخیره‌شده‌ای برای نمایش وجود ندارد", onTitle, onInfo)
            }
            PublicProfileTab.Lists -> item(key = "lists-grid") {
                PublicListsGrid(payload.previews.lists, onList)
            }
            PublicProfileTab.Comments -> item(key = "comments-feed") {
                PublicCommentsFeed(payload.previews.comments, onComment)
            }
            null -> Unit
        }
    }
}

/**
 * Shows the avatar with stats on one row, then the name with badges, the optional biography, and
 * the honors row. user.id is passed to onHonors when the honors row is tapped.
 */
@Composable
private fun InstagramStyleHeader(payload: PublicUserProfilePayload, onHonors: (Int) -> Unit) {
    val user = payload.user

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Surface(
                modifier = Modifier.size(86.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surfaceVariant,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f)),
            ) {
                MitatoAvatarImage(
                    url = user.avatar,
                    contentDescription = user.resolvedName(),
                    modifier = Modifier.fillMaxSize(),
                )
            }
            Spacer(Modifier.width(18.dp))
            // weight(1f) lets the stats take all the width left after the 86 dp avatar and the 18
            // dp spacer.
            PublicInstagramStats(payload, Modifier.weight(1f))
        }

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.End,
        ) {
            UserNameWithBadges(
                name = user.resolvedName(),
                badges = user.identityBadges,
                modifier = Modifier.fillMaxWidth(),
                badgeSize = 12.dp,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
            )

            // The biography is hidden for private profiles, as well as when it is blank. It is cut
            // to five lines with an ellipsis.
            if (!payload.isPrivate && user.biography.isNotBlank()) {
                Text(
                    text = user.biography,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.92f),
                    fontSize = 10.2.sp,
                    lineHeight = 16.sp,
                    textAlign = TextAlign.Right,
                    maxLines = 5,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
                )
            }

            // The honors row stays clickable even on private profiles. Every tap passes user.id to
            // onHonors.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .clickable { onHonors(user.id) },
                shape = RoundedCornerShape(11.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.60f),
                border = BorderStroke(0.6.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f)),
            ) { HonorsLabel() }
        }
    }
}

/**
 * Builds one stat for each enabled section. It uses the same three section keys and order as the
 * tabs, so the counts match the tabs shown below.
 */
@Composable
private fun PublicInstagramStats(payload: PublicUserProfilePayload, modifier: Modifier = Modifier) {
    val stats = buildList {
        if (payload.sections["bookmarks"] == true) add(payload.counts.favorites to "ذخیره")
        if (payload.sections["lists"] == true) add(payload.counts.lists to "لیست")
        if (payload.sections["comments"] == true) add(payload.counts.comments to "دیدگاه")
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no enabled sections, a single zero "activity" stat keeps the row from being empty.
        if (stats.isEmpty()) {
            PublicInstagramStat(0, "فعالیت", Modifier.weight(1f))
        } else {
            // Each stat gets an equal weight, so one, two or three stats split the width evenly.
            stats.forEach { (value, label) ->
                PublicInstagramStat(value = value, label = label, modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun PublicInstagramStat(value: Int, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Negative counts are shown as 0, and the value is printed without grouping.
        Text(
            value.coerceAtLeast(0).toString(),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
        )
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 8.2.sp,
            maxLines = 1,
        )
    }
}

/**
 * Draws one equal-width icon cell per tab between two thin dividers. Tapping a cell reports that
 * tab through onSelect, and the caller stores its name.
 */
@Composable
private fun InstagramStyleTabs(
    tabs: List<PublicProfileTab>,
    selected: PublicProfileTab?,
    onSelect: (PublicProfileTab) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f))
        Row(
            modifier = Modifier.fillMaxWidth().height(46.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            tabs.forEach { tab ->
                val active = tab == selected
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable { onSelect(tab) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The active icon is tinted primary and drawn 1 dp larger, at 20 versus 19.
                    Icon(
                        painter = painterResource(tab.icon),
                        contentDescription = tab.label,
                        tint = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(if (active) 20.dp else 19.dp),
                    )
                    // The underline is 2 dp high and 56% of the cell width, pinned to the bottom
                    // centre.
                    if (active) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth(0.56f)
                                .height(2.dp)
                                .background(MaterialTheme.colorScheme.primary),
                        )
                    }
                }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f))
    }
}

/**
 * Shows title posters in rows of three, or emptyText when there are none. Both tap callbacks are
 * passed unchanged to every row.
 */
@Composable
private fun PublicPosterGrid(
    items: List<TitleCard>,
    emptyText: String,
    onTitle: (Int) -> Unit,
    onInfo: (Int) -> Unit,
) {
    if (items.isEmpty()) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 26.dp)) { PublicEmpty(emptyText) }
        return
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // chunked(3) can leave a short last row; for example, 7 items give rows of 3, 3 and 1.
        items.chunked(3).forEach { row -> UserListPosterGridRow(row, onTitle, onInfo) }
    }
}

/**
 * Shows list cards two per row, or a fixed empty message when there are none.
 */
@Composable
private fun PublicListsGrid(items: List<UserListSummary>, onList: (Int) -> Unit) {
    if (items.isEmpty()) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 26.dp)) { PublicEmpty("هنوز لیست عمومی ساخته نشده است") }
        return
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // chunked(2) gives pairs. For example, 5 lists give rows of 2, 2 and 1.
        items.chunked(2).forEach { pair ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                pair.forEach { summary ->
                    PublicListGridCard(
                        summary = summary,
                        modifier = Modifier.weight(1f),
                        onClick = { onList(summary.id) },
                    )
                }
                // A lone last card is paired with a weighted spacer, so it keeps half the width
                // instead of stretching across the row.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * One list card shows a square cover mosaic, the title on one line, and the item count.
 */
@Composable
private fun PublicListGridCard(
    summary: UserListSummary,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Taps are turned off when the id is zero or negative, so onList is only called with a
    // positive id.
    Column(
        modifier = modifier.clickable(enabled = summary.id > 0, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ListCoverMosaic(
            covers = summary.covers,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
        )
        Text(
            summary.title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 9.7.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Right,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            "${summary.itemsCount} عنوان",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 7.9.sp,
            textAlign = TextAlign.Right,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Shows every comment in a plain Column inside a single lazy item. The whole list is composed at
 * once rather than lazily.
 */
@Composable
private fun PublicCommentsFeed(items: List<AccountCommentActivity>, onComment: (AccountCommentActivity) -> Unit) {
    if (items.isEmpty()) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 26.dp)) { PublicEmpty("هنوز دیدگاه عمومی ثبت نشده است") }
        return
    }
    Column(Modifier.fillMaxWidth()) {
        // Each card's click passes its own comment object to onComment.
        items.forEach { item -> CommentActivityCard(comment = item, onClick = { onComment(item) }) }
    }
}

/**
 * The lock notice for private accounts. It is internal, so other screens in the module can reuse
 * it.
 */
@Composable
internal fun PublicPrivateState() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 26.dp, vertical = 44.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Surface(
            modifier = Modifier.size(64.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.09f)),
        ) { PrivateLockIcon() }
        Text(
            text = "این حساب خصوصی است",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Black,
        )
        Text(
            text = "فعالیت‌های این کاربر برای دیگران نمایش داده نمی‌شود.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 9.5.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A centred, muted, full-width message used by every empty state on this screen.
 */
@Composable
internal fun PublicEmpty(text: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 9.5.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Text of the honors row in the header; the row itself opens the user's honors page. */
@Composable
private fun HonorsLabel() {
    // The label takes all the free width, which pushes the chevron to the row's end edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "افتخارات",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
        Icon(
            painter = painterResource(R.drawable.ic_chevron_left),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(14.dp),
        )
    }
}

/** Shown when the profile is public but every section of it is turned off. */
@Composable
private fun NoPublicActivity() {
    // The same padding as the other empty states keeps the spacing consistent.
    Box(Modifier.padding(horizontal = 16.dp, vertical = 26.dp)) {
        PublicEmpty("فعالیت عمومی این کاربر خاموش است")
    }
}

@Composable
private fun PrivateLockIcon() {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            painter = painterResource(R.drawable.ic_profile_privacy),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(26.dp),
        )
    }
}

/** Up to four covers of a list in a 2×2 grid; empty cells stay plain. */
@Composable
private fun ListCoverMosaic(covers: List<String>, modifier: Modifier = Modifier) {
    // Clipping comes before the background so that the tinted fill and the images share the 12 dp
    // rounded corners. The 1 dp gaps between cells show this fill.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        (0 until 2).forEach { rowIndex ->
            Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                (0 until 2).forEach { columnIndex ->
                    val cover = covers.getOrNull(rowIndex * 2 + columnIndex).orEmpty()
                    // The cell index is rowIndex * 2 + columnIndex, so the cells take covers 0 and
                    // 1 on the top row and 2 and 3 on the bottom row. Covers past the fourth are
                    // ignored.
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        // A missing index or a blank URL leaves the cell as plain background, with
                        // no image request.
                        if (cover.isNotBlank()) {
                            // Crop fills the whole cell whatever the image's aspect ratio,
                            // trimming any overflow.
                            AsyncImage(
                                model = cover,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
            }
        }
    }
}
