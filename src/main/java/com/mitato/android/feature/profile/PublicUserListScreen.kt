/*
 * Shows one public user list, together with its owner, vote and comment actions, type filter tabs
 * and a grid of title posters. The screen reads list, session and GIF state from the view model.
 * It then picks one of three bodies: a loader, an error with retry, or the list content. A
 * comments sheet and a title info sheet are layered over the body, and both are driven by saveable
 * local flags. The content filters the list's items by type, splits them into rows of three for
 * the poster grid, and sends taps back to the screen's callbacks or to the view model's vote,
 * comment and refresh methods.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mitato.android.R
import com.mitato.android.core.model.UserListSummary
import com.mitato.android.feature.titleinfo.TitleInfoSheet
import com.mitato.android.ui.components.AccountChildTopBar
import com.mitato.android.ui.components.ErrorState
import com.mitato.android.ui.components.MitaToLoader
import com.mitato.android.ui.components.MitatoAvatarImage
import com.mitato.android.ui.components.MitatoEngagementAction
import com.mitato.android.ui.components.UserListPosterGridRow
import com.mitato.android.ui.components.UserNameWithBadges

/**
 * Entry composable for the screen. Navigation is left to the caller through onBack, onTitle,
 * onUser and onLogin. Votes, comments, GIF loading and refresh go straight to the view model, so
 * this function holds only the sheet visibility and the selected title.
 */
@Composable
fun PublicUserListScreen(
    onBack: () -> Unit,
    onTitle: (Int) -> Unit,
    onUser: (Int) -> Unit,
    onLogin: () -> Unit,
    viewModel: PublicUserListViewModel = viewModel(),
) {
    // All three flows are collected with lifecycle awareness, so collection pauses while the
    // screen is below the started state and resumes with the latest value.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val session by viewModel.session.collectAsStateWithLifecycle()
    val commentGifState by viewModel.commentGifs.state.collectAsStateWithLifecycle()
    val list = state.list
    // Seeded from the view model, so the screen can open with the comments sheet already showing.
    // Being saveable, the flag survives configuration changes.
    var showComments by rememberSaveable {
        mutableStateOf(viewModel.openCommentsInitially)
    }
    // Null means no title info sheet is open. A title id is set here by the poster info action in
    // the content.
    var selectedTitleId by rememberSaveable { mutableStateOf<Int?>(null) }

    // Reruns when the sheet is opened, when a different list arrives, or when the signed-in user
    // changes, so comments reload for the current viewer. While the list is still null it does
    // nothing, and the list id change later triggers the load. The comments button also calls
    // loadComments directly in addition to this effect.
    LaunchedEffect(showComments, list?.id, session.user?.id) {
        if (showComments && list != null) {
            viewModel.loadComments()
        }
    }

    // Forces right-to-left layout for everything below, including both sheets. Inner sections
    // switch direction locally where needed.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Column(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            // A null or blank list title falls back to a fixed label, so the top bar never shows
            // empty text.
            AccountChildTopBar((list?.title ?: "").ifBlank { "لیست" }, onBack = onBack)
            // Order matters here. The loader appears only while loading with no list yet. Once a
            // list exists, a later refresh keeps showing the content. With no list and no load
            // running, the error state shows state.error or a fixed message, and its retry calls
            // refresh.
            when {
                state.loading && list == null -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    MitaToLoader(size = 34.dp)
                }

                list == null -> ErrorState(
                    state.error ?: "این لیست در دسترس نیست",
                    viewModel::refresh,
                    Modifier.fillMaxSize(),
                )

                else -> PublicUserListContent(
                    list = list,
                    voteUpdating = state.voteUpdating,
                    onTitle = onTitle,
                    onInfo = { selectedTitleId = it },
                    onUser = onUser,
                    onComments = {
                        showComments = true
                        viewModel.loadComments()
                    },
                    onVote = viewModel::castVote,
                )
            }
        }

        // The sheet exists only while the flag is set and a list is present. With no signed-in
        // user, the current user id falls back to 0 and the avatar to an empty string.
        if (showComments && list != null) {
            UserListCommentsSheet(
                item = list.interaction.comments,
                focusCommentId = viewModel.focusCommentId,
                comments = state.comments,
                loading = state.commentsLoading,
                loadingMore = state.commentsLoadingMore,
                error = state.commentsError,
                submitting = state.commentSubmitting,
                message = state.commentMessage,
                loggedIn = session.loggedIn,
                currentUserAvatar = session.user?.avatar.orEmpty(),
                currentUserId = session.user?.id ?: 0,
                composerVersion = state.composerVersion,
                gifState = commentGifState,
                onLoadGifs = { viewModel.commentGifs.load() },
                onRetryGifs = { viewModel.commentGifs.load(force = true) },
                onLoadMoreGifs = viewModel.commentGifs::loadMore,
                onLogin = onLogin,
                onDismiss = {
                    showComments = false
                    viewModel.clearMessage()
                },
                onLoadMore = viewModel::loadMoreComments,
                onSelect = viewModel::submitComment,
                onUser = onUser,
            )
        }
        // Always composed and handed the possibly-null id. Dismissing resets the id to null.
        TitleInfoSheet(selectedTitleId, onDismiss = { selectedTitleId = null })
    }
}

/**
 * Lays out a LazyColumn with three parts in order: the owner row with its actions, the filter
 * tabs, and then either an empty message or the poster rows for the active filter.
 */
@Composable
private fun PublicUserListContent(
    list: UserListSummary,
    voteUpdating: Boolean,
    onTitle: (Int) -> Unit,
    onInfo: (Int) -> Unit,
    onUser: (Int) -> Unit,
    onComments: () -> Unit,
    onVote: (Int) -> Unit,
) {
    // removePrefix strips a single leading @ only, so "@abc" becomes "abc". A name without the
    // prefix is left as it is.
    val ownerUsername = list.ownerUsername.removePrefix("@")
    // Fallback chain for the shown name. A blank ownerName uses the stripped username. If that is
    // blank too, a fixed generic label is used.
    val ownerDisplayName = list.ownerName.ifBlank { ownerUsername }.ifBlank { "کاربر" }
    // Keyed by list.id, so moving to a different list resets the filter to All. It is still kept
    // across configuration changes.
    var filter by rememberSaveable(list.id) { mutableStateOf(UserListFilter.All) }
    // Type matching ignores case, so "Series" and "SERIES" both count as series. Movies is defined
    // as everything that is not series, so an empty or unknown type lands under Movies.
    val filteredItems = when (filter) {
        UserListFilter.All -> list.items
        UserListFilter.Movies -> list.items.filterNot { it.type.equals("series", true) }
        UserListFilter.Series -> list.items.filter { it.type.equals("series", true) }
    }
    // The 112dp bottom padding keeps the last poster row clear of anything drawn over the bottom
    // of the screen.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 112.dp),
    ) {
        item(key = "public-list-owner-actions") {
            // Left-to-right here places the engagement actions at the left edge. The owner block
            // then takes the remaining width on the right.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The comments action is always enabled and never shown as active. Its
                        // count is the list's comment total.
                        MitatoEngagementAction(
                            icon = R.drawable.ic_account_comment,
                            contentDescription = "دیدگاه\u200cها",
                            count = list.interaction.comments,
                            active = false,
                            enabled = true,
                            onClick = onComments,
                            modifier = Modifier.width(58.dp),
                        )
                        // Highlighted when the viewer's stored vote is -1. Both vote buttons are
                        // disabled while a vote request is in flight, so a second tap cannot start
                        // another vote before the first settles.
                        MitatoEngagementAction(
                            icon = R.drawable.ic_thumbs_down,
                            contentDescription = "دیسلایک",
                            count = list.interaction.dislikes,
                            active = list.viewer.vote == -1,
                            enabled = !voteUpdating,
                            onClick = { onVote(-1) },
                            modifier = Modifier.width(58.dp),
                        )
                        // The mirror of dislike: active when viewer.vote is 1, and it sends 1 to
                        // onVote.
                        MitatoEngagementAction(
                            icon = R.drawable.ic_thumbs_up,
                            contentDescription = "لایک",
                            count = list.interaction.likes,
                            active = list.viewer.vote == 1,
                            enabled = !voteUpdating,
                            onClick = { onVote(1) },
                            modifier = Modifier.width(58.dp),
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // weight(1f) gives the owner block all the width left after the three 58dp
                    // actions and the 8dp spacer.
                    Box(
                        Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Switches back to right-to-left, so the avatar sits at the right edge
                        // with the name column to its left.
                        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = list.ownerId > 0) { onUser(list.ownerId) },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                MitatoAvatarImage(
                                    url = list.ownerAvatar,
                                    contentDescription = ownerDisplayName,
                                    modifier = Modifier
                                        .size(42.dp)
                                        .clip(CircleShape),
                                )
                                Spacer(Modifier.width(9.dp))
                                Column(
                                    Modifier.weight(1f),
                                    horizontalAlignment = Alignment.End,
                                    verticalArrangement = Arrangement.spacedBy(2.dp),
                                ) {
                                    UserNameWithBadges(
                                        name = ownerDisplayName,
                                        badges = list.ownerBadges,
                                        modifier = Modifier.fillMaxWidth(),
                                        badgeSize = 11.dp,
                                        fontSize = 11.sp,
                                    )
                                    // The handle line is left out entirely when the stripped
                                    // username is blank, so the name stands alone.
                                    if (ownerUsername.isNotBlank()) {
                                        Text(
                                            ownerUsername,
                                            modifier = Modifier.fillMaxWidth(),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = 8.5.sp,
                                            textAlign = TextAlign.Right,
                                            overflow = TextOverflow.Ellipsis,
                                            softWrap = false,
                                            maxLines = 1,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        item(key = "public-list-tabs") {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The All tab prefers itemCounts.all when it is positive and otherwise falls back
                // to itemsCount. For example, all = 0 with itemsCount = 7 shows 7. The Movies and
                // Series tabs show server counts directly, so they may differ from the number of
                // items the local filter finds.
                val totalCount = list.itemCounts.all.takeIf { it > 0 } ?: list.itemsCount
                UserListFilterTab(
                    label = "همه",
                    count = totalCount,
                    selected = filter == UserListFilter.All,
                    modifier = Modifier.weight(1f),
                ) { filter = UserListFilter.All }
                UserListFilterTab(
                    label = "فیلم",
                    count = list.itemCounts.movies,
                    selected = filter == UserListFilter.Movies,
                    modifier = Modifier.weight(1f),
                ) { filter = UserListFilter.Movies }
                UserListFilterTab(
                    label = "سریال",
                    count = list.itemCounts.series,
                    selected = filter == UserListFilter.Series,
                    modifier = Modifier.weight(1f),
                ) { filter = UserListFilter.Series }
            }
        }

        // The key includes the filter name, so each filter's empty message is its own lazy item.
        if (filteredItems.isEmpty()) {
            item(key = "public-list-empty-${filter.name}") {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 34.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        when (filter) {
                            UserListFilter.All -> "این لیست هنوز عنوانی ندارد"
                            UserListFilter.Movies -> "فیلمی در این لیست نیست"
                            UserListFilter.Series -> "سریالی در این لیست نیست"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        } else {
            // Each grid row holds up to three items. For example, seven items become rows of 3, 3
            // and 1. A row's key joins the filter name with its item ids, such as
            // "public-list-Movies-4-9-12", so changing the filter or the order of items produces
            // fresh keys.
            val rows = filteredItems.chunked(3)
            items(
                rows,
                key = { row ->
                    "public-list-${filter.name}-${row.joinToString("-") { item -> item.id.toString() }}"
                },
            ) { row ->
                UserListPosterGridRow(row, onTitle, onInfo)
            }
        }
    }
}

/**
 * A rounded tab showing a bold label and a count. Selection changes only the tints, and all filter
 * logic stays with the caller through onClick.
 */
@Composable
private fun UserListFilterTab(
    label: String,
    count: Int,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) {
            MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
        } else {
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
        },
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label,
                color = if (selected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(5.dp))
            Text(
                count.coerceAtLeast(0).toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Filter tabs of a public list: everything, films only, series only. */
private enum class UserListFilter { All, Movies, Series }
