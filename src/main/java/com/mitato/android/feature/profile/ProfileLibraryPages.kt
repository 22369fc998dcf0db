/*
 * Renders the profile's library pages: saved titles, continue watching, watch history, comment
 * activity, the account's lists with a single-list editor, and the rows, cards and status blocks
 * they share. Most pages start their first load from a LaunchedEffect and read items plus loading,
 * error and loaded flags from ProfileUiState. They then pick, in order, a full loading block, a
 * full retry, an empty block, or the lazy list or grid. Scrolling feeds the last visible index
 * through ObserveGridEnd or ObserveListEnd into a collector built around onLoadMore, and footer
 * items show a next-page spinner or retry. Edits go back through callbacks or ProfileViewModel
 * calls.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mitato.android.core.format.formatEpisodeNumber
import com.mitato.android.core.model.AccountDevice
import com.mitato.android.core.model.CloudHistoryItem
import com.mitato.android.core.model.CloudProgressItem
import com.mitato.android.core.model.TitleCard
import com.mitato.android.core.model.UserListSummary
import com.mitato.android.ui.components.AccountChildTopBar
import com.mitato.android.ui.components.HexProgressBar
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged

/** One of the account's lists, as the hub and the public preview lay them out in rows. */
internal typealias MyList = UserListSummary

/**
 * Three-column grid of saved titles with paging. The infoTitleId state is not read here; it is
 * handed through to each cell's content so cells share one selected title.
 */
@Composable
internal fun FavoritesPage(
    state: ProfileUiState,
    onBack: () -> Unit,
    onLoad: (Boolean) -> Unit,
    onLoadMore: () -> Unit,
    onRetryMore: () -> Unit,
    onTitle: (Int) -> Unit,
    infoTitleId: MutableState<Int?>,
) {
    // Keyed on Unit, so this runs once each time the page enters composition and asks for a
    // non-forced load. The full-page retry passes true instead.
    LaunchedEffect(Unit) { onLoad(false) }
    val items = state.favorites
    val gridState = rememberLazyGridState()
    // Restarts whenever the item count changes, so each appended page starts a fresh watch of the
    // last visible index. The collector is rebuilt with the current size and onLoadMore.
    ObserveGridEnd(gridState, items.size) { ObserveGridLoadMoreCollector(items.size, onLoadMore) }
    PageColumn("ذخیره‌شده‌ها", onBack) {
        // Branch order matters: loading and error win only while nothing is loaded, so a failure
        // on a later page keeps the grid and falls to the footer retry below. Before the first
        // load starts, with no flag set and no items, the else branch shows an empty grid.
        when {
            state.favoritesLoading && items.isEmpty() -> ProfileBlockLoading()
            state.favoritesError != null && items.isEmpty() -> ProfileRetry(state.favoritesError) { onLoad(true) }
            state.favoritesLoaded && items.isEmpty() -> ProfileEmptyBlock("چیزی ذخیره نکردی", "عنوان‌هایی که ذخیره می‌کنی این‌جا می‌آیند.")
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                state = gridState,
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Every favourite takes exactly one of the three columns.
                val oneCell: (LazyGridItemSpanScope, TitleCard) -> GridItemSpan = { _, _ -> GridItemSpan(1) }
                // Keys come from TitleCard.id, so two favourites with the same id would collide as
                // lazy keys.
                items(
                    count = items.size,
                    key = FavoritesKeys({ it.id }, items),
                    span = FavoritesSpan(oneCell, items),
                    contentType = FavoritesContentTypes(FavoritesNoContentType, items),
                ) { FavoritesItemContent(items, onTitle, infoTitleId)(this, it) }
                // Footers are mutually exclusive: the spinner hides the retry while a next page is
                // in flight.
                if (state.favoritesLoadingMore) {
                    // maxLineSpan makes the footer cover all three columns instead of sitting in
                    // one cell.
                    item(span = { GridItemSpan(maxLineSpan) }, content = ProfileScreenSingletons.favoritesLoadingMoreItem)
                } else if (state.favoritesError != null) {
                    // This branch is reached only with items present, because an error with an
                    // empty list is caught by the full-page retry above.
                    item(span = { GridItemSpan(maxLineSpan) }) { ProfileRetry(state.favoritesError, onRetryMore) }
                }
            }
        }
    }
}

/**
 * Continue-watching list. It loads through the view model directly, while load-more goes through
 * the onLoadMore callback.
 */
@Composable
internal fun ContinueWatchingPage(
    state: ProfileUiState,
    viewModel: ProfileViewModel,
    onBack: () -> Unit,
    onLoadMore: () -> Unit,
    onContinue: (Int, String, String) -> Unit,
) {
    // Non-forced load on entry; the full-page retry below passes force = true.
    LaunchedEffect(Unit) { viewModel.loadProgress() }
    // Same four-way choice as the saved page. This list has no next-page retry footer, so a failed
    // next page shows nothing extra.
    val items = state.cloudProgress
    val listState = rememberLazyListState()
    ObserveListEnd(listState, items.size) { ObserveListLoadMoreCollector(items.size, onLoadMore) }
    PageColumn("ادامه تماشا", onBack) {
        when {
            state.progressLoading && items.isEmpty() -> ProfileBlockLoading()
            state.progressError != null && items.isEmpty() -> ProfileRetry(state.progressError) { viewModel.loadProgress(force = true) }
            state.progressLoaded && items.isEmpty() -> ProfileEmptyBlock("چیزی در حال تماشا نیست", "عنوان‌هایی که پخش می‌کنی برای ادامه این‌جا می‌مانند.")
            else -> LazyColumn(state = listState, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // The key joins the content id and the media key, e.g. "12:abc". One title can
                // then appear once per media key without breaking lazy-list key uniqueness.
                items(
                    count = items.size,
                    key = ContinueWatchingKeys({ "${it.content.id}:${it.progress.mediaKey}" }, items),
                    contentType = ContinueWatchingContentTypes(ContinueWatchingNoContentType, items),
                ) { ContinueWatchingItemContent(items, onContinue)(this, it) }
                // Shows the next-page spinner only; no retry item follows.
                if (state.progressLoadingMore) item(content = ProfileScreenSingletons.progressLoadingMoreItem)
            }
        }
    }
}

/**
 * Watch history list, paged the same way as continue watching.
 */
@Composable
internal fun HistoryPage(
    state: ProfileUiState,
    viewModel: ProfileViewModel,
    onBack: () -> Unit,
    onLoadMore: () -> Unit,
    onTitle: (Int) -> Unit,
) {
    LaunchedEffect(Unit) { viewModel.loadHistory() }
    val items = state.history
    val listState = rememberLazyListState()
    ObserveListEnd(listState, items.size) { ObserveListLoadMoreCollector(items.size, onLoadMore) }
    PageColumn("تاریخچه تماشا", onBack) {
        when {
            state.historyLoading && items.isEmpty() -> ProfileBlockLoading()
            state.historyError != null && items.isEmpty() -> ProfileRetry(state.historyError) { viewModel.loadHistory(force = true) }
            state.historyLoaded && items.isEmpty() -> ProfileEmptyBlock("تاریخچه‌ای نیست", "عنوان‌هایی که تماشا می‌کنی این‌جا ثبت می‌شوند.")
            else -> LazyColumn(state = listState, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // History can hold the same title and episode more than once, so watchedAt is part
                // of the key, e.g. "12:abc:2:5.0:…". Two entries equal in all five fields would
                // still collide.
                items(
                    count = items.size,
                    key = HistoryItemsKey({ "${it.content.id}:${it.history.mediaKey}:${it.history.season}:${it.history.episode}:${it.history.watchedAt}" }, items),
                    contentType = HistoryItemsContentType(HistoryItemsNoContentType, items),
                ) { HistoryItemContent(items, onTitle)(this, it) }
                // The history list has a spinner footer but no retry footer.
                if (state.historyLoadingMore) item(content = ProfileScreenSingletons.historyLoadingMoreItem)
            }
        }
    }
}

/**
 * Comment activity list. Unlike the other pages, the empty state is drawn as an item inside the
 * LazyColumn rather than as a separate branch.
 */
@Composable
internal fun CommentsActivityPage(
    state: ProfileUiState,
    onBack: () -> Unit,
    onLoad: (Boolean) -> Unit,
    onLoadMore: () -> Unit,
    onRetryMore: () -> Unit,
    onComment: (com.mitato.android.core.model.AccountCommentActivity) -> Unit,
) {
    // Non-forced load on entry; retries pass true.
    LaunchedEffect(Unit) { onLoad(false) }
    val items = state.comments
    val listState = rememberLazyListState()
    ObserveListEnd(listState, items.size) { ObserveListLoadMoreCollector(items.size, onLoadMore) }
    PageColumn("دیدگاه‌های من", onBack) {
        when {
            state.commentsLoading && items.isEmpty() -> ProfileBlockLoading()
            state.commentsError != null && items.isEmpty() -> ProfileRetry(state.commentsError) { onLoad(true) }
            else -> LazyColumn(state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
                // The empty block renders as the first lazy item only once a load has finished
                // with no comments. The list is otherwise empty while no flag is set.
                if (state.commentsLoaded && items.isEmpty()) item { ProfileEmptyBlock("دیدگاهی ثبت نکردی", "دیدگاه‌هایی که می‌نویسی این‌جا می‌آیند.") }
                // The key lambda casts to AccountCommentActivity and uses its id, which must be
                // unique across loaded pages.
                items(
                    count = items.size,
                    key = CommentsActivityItemKey({ (it as com.mitato.android.core.model.AccountCommentActivity).id }, items),
                    contentType = CommentsActivityItemContentType(CommentsActivityNoContentType, items),
                    itemContent = commentsActivityItem(items, onComment),
                )
                // The spinner takes precedence over the next-page retry, as on the saved page.
                if (state.commentsLoadingMore) {
                    item(content = ProfileHubSingletons.commentsLoadingMoreItem)
                } else if (state.commentsError != null) {
                    item { ProfileRetry(state.commentsError, onRetryMore) }
                }
            }
        }
    }
}

/**
 * Two-column grid of the account's lists. It builds its own Column with a top bar action, so it
 * lacks PageColumn's bottom padding.
 */
@Composable
internal fun ListsPage(
    state: ProfileUiState,
    onBack: () -> Unit,
    onLoad: (Boolean) -> Unit,
    onLoadMore: () -> Unit,
    onRetryMore: () -> Unit,
    onList: (Int) -> Unit,
    onCreate: () -> Unit,
) {
    // Non-forced load on first composition; the full retry forces.
    LaunchedEffect(Unit) { onLoad(false) }
    val items = state.lists
    val gridState = rememberLazyGridState()
    // Same end-of-grid watch as the saved page, with a different collector factory around
    // onLoadMore.
    ObserveGridEnd(gridState, items.size) { ProfileGridLoadMoreCollector(items.size, onLoadMore) }
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        // The top bar action icon calls onCreate; the empty-state text points the user to it.
        AccountChildTopBar(
            title = "لیست‌های من",
            onBack = onBack,
            actionIcon = com.mitato.android.R.drawable.ic_account_add,
            actionContentDescription = "ساخت لیست",
            onAction = onCreate,
        )
        when {
            state.listsLoading && items.isEmpty() -> ProfileBlockLoading()
            state.listsError != null && items.isEmpty() -> ProfileRetry(state.listsError) { onLoad(true) }
            state.listsLoaded && items.isEmpty() -> ProfileEmptyBlock("لیستی نساختی", "با دکمهٔ بالا اولین لیستت را بساز.")
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                state = gridState,
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Adapts onList to a per-summary callback. It builds the action from
                // UserListOpenAction and invokes it immediately.
                val onListInlined: (UserListSummary) -> Unit = { UserListOpenAction(onList, it)() }
                // Each list takes one of two columns, keyed by its id.
                items(
                    count = items.size,
                    key = ItemKeyFunction({ (it as UserListSummary).id }, items),
                    span = ItemSpanFunction({ _, _ -> GridItemSpan(1) }, items),
                    contentType = ItemContentTypeFunction(UserListsNoContentType, items),
                ) { UserListItemContent(items, onListInlined)(this, it) }
                if (state.listsLoadingMore) {
                    // The full-width footer spans both columns.
                    item(span = { GridItemSpan(maxLineSpan) }, content = ProfileHubSingletons.listsLoadingMoreItem)
                } else if (state.listsError != null) {
                    item(span = { GridItemSpan(maxLineSpan) }) { ProfileRetry(state.listsError, onRetryMore) }
                }
            }
        }
    }
}

/**
 * One of the account's lists: rename it, change its visibility, delete it, search titles to add
 * and remove titles from its poster rows.
 */
@Composable
internal fun UserListDetailPage(
    state: ProfileUiState,
    viewModel: ProfileViewModel,
    listId: Int,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
    onSearch: (String) -> Unit,
    onClearSearch: () -> Unit,
    onTitle: (Int) -> Unit,
    infoTitleId: MutableState<Int?>,
) {
    // Keyed on listId, so navigating to another list triggers a new load without forcing.
    LaunchedEffect(listId) { viewModel.loadList(listId) }
    // A selectedList left over from a different list is ignored, so the page shows loading or
    // retry until the matching list arrives.
    val list = state.selectedList?.takeIf { it.id == listId }
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        AccountChildTopBar(title = list?.title ?: "لیست", onBack = onBack)
        // Without a matching list, an error shows a forcing retry and otherwise a spinner.
        // return@Column then skips the editor entirely.
        if (list == null) {
            if (state.selectedListError != null) ProfileRetry(state.selectedListError) { viewModel.loadList(listId, force = true) }
            else ProfileBlockLoading()
            return@Column
        }
        // Drafts are saved across recreation and keyed only on the id. Switching lists resets
        // them, but a reload that changes list.title for the same id keeps the old draft.
        var title by rememberSaveable(list.id) { mutableStateOf(list.title) }
        var visibility by rememberSaveable(list.id) { mutableStateOf(list.visibility) }
        // Posters are grouped three per row: seven items give rows of 3, 3 and 1.
        val rows = list.items.chunked(3)
        val results = state.listSearchResults
        // Item keys must be unique in one LazyColumn. Fixed keys ("editor", "titles-header",
        // "empty", "loading") and the "search-" and "row-" prefixes keep sections from clashing.
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            // Rename field, visibility chips, save and cancel, delete, and title search all share
            // one lazy item. They scroll together above the results.
            item(key = "editor") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The field edits only the local draft; nothing is sent until Save.
                    OutlinedTextField(
                        value = title,
                        onValueChange = { title = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.listMutating,
                        label = { Text("نام لیست", fontSize = 11.sp) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                    )
                    // Each control that sends a change is disabled while listMutating is true.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The chips store the raw values "public" and "private" in the draft and
                        // compare them against list.visibility.
                        listOf("public" to "عمومی", "private" to "خصوصی").forEach { (value, label) ->
                            FilterChip(visibility == value, { visibility = value }, { Text(label, fontSize = 11.sp) }, enabled = !state.listMutating)
                        }
                        // The weighted spacer pushes cancel and save to the row's far end.
                        Spacer(Modifier.weight(1f))
                        // Cancel and Save appear only when a draft differs from the loaded list.
                        // Cancel copies the loaded title and visibility back into the drafts.
                        if (title != list.title || visibility != list.visibility) {
                            TextButton(
                                onClick = {
                                    title = list.title
                                    visibility = list.visibility
                                },
                                content = ProfileHubSingletons.cancelEditLabel,
                            )
                            // Sends both draft fields; the completion callback passed is empty, so
                            // the page reacts only through state.
                            Button(
                                onClick = { viewModel.updateList(list.id, title, visibility) {} },
                                enabled = !state.listMutating,
                            ) { Text("ذخیره", fontSize = 10.sp) }
                        }
                    }
                    // Deletion hands onDeleted to the view model as its success callback, so
                    // leaving the page depends on the view model calling it.
                    TextButton(
                        onClick = { viewModel.deleteList(list.id, onSuccess = onDeleted) },
                        enabled = !state.listMutating,
                        content = { ProfileHubSingletons.deleteListLabel() },
                    )
                    // The query lives in ProfileUiState, not local state; every keystroke goes to
                    // onSearch.
                    OutlinedTextField(
                        value = state.listSearchQuery,
                        onValueChange = onSearch,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = ProfileHubSingletons.listSearchPlaceholder,
                        trailingIcon = if (state.listSearchQuery.isNotEmpty()) {
                            { Box(Modifier.clickable(onClick = onClearSearch).padding(8.dp)) { ProfileHubSingletons.clearSearchIcon() } }
                        } else {
                            null
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                    )
                    // Search status renders inside the editor item: a small spinner while
                    // searching and the error text in the error colour.
                    if (state.listSearchLoading) MoreLoadingIndicator()
                    state.listSearchError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 10.sp) }
                }
            }
            // Search results are keyed "search-<id>". The add action is bound to this list's id,
            // and the list is passed in so each result can be checked against it.
            items(
                count = results.size,
                key = UserListDetailSearchKeyOf({ "search-${(it as TitleCard).id}" }, results),
                contentType = UserListDetailSearchContentTypeOf(UserListDetailSearchNoContentType, results),
            ) {
                UserListDetailSearchItem(results, list, onTitle, onAdd = { postId -> viewModel.addListItem(list.id, postId) })(this, it)
            }
            // Header and empty placeholder use fixed keys. The placeholder appears only when the
            // list has no items.
            item(key = "titles-header", content = ProfileHubSingletons.listTitlesHeaderItem)
            if (list.items.isEmpty()) item(key = "empty", content = ProfileHubSingletons.emptyListItem)
            // A row key joins its ids, e.g. ids 4, 9 and 2 give "row-4-9-2". Removing a title
            // re-keys every row after it as titles shift between rows.
            items(
                count = rows.size,
                key = UserListDetailRowKeyOf({ row -> "row-" + (row as List<*>).joinToString("-") { (it as TitleCard).id.toString() } }, rows),
                contentType = UserListDetailRowContentTypeOf(UserListDetailRowNoContentType, rows),
            ) {
                // Removal is bound to this list's id; each poster supplies its post id.
                UserListDetailItem(rows, onTitle, infoTitleId, onRemove = { postId -> viewModel.removeListItem(list.id, postId) })(this, it)
            }
            // A loading footer appears while the selected list reloads even though its contents
            // are already shown.
            if (state.selectedListLoading) item(key = "loading", content = ProfileHubSingletons.listDetailLoadingItem)
        }
    }
}

/** A continue-watching row: poster, title, the episode and how far it was played. */
@Composable
internal fun ContinueCard(progress: CloudProgressItem, onContinue: () -> Unit) {
    // Uses the progress record for the episode and the fraction; the card's content supplies
    // poster and title.
    val item = progress.progress
    // The episode line appears only when both season and episode are positive; otherwise the
    // subtitle is empty and LibraryRow hides it.
    val episode = if (item.season > 0 && item.episode > 0.0) "فصل ${item.season} • قسمت ${formatEpisodeNumber(item.episode)}" else ""
    LibraryRow(progress.content, onContinue, subtitle = episode) {
        // A positive percent wins: 45.0 gives 0.45. Otherwise position over duration is used, e.g.
        // 30000 / 120000 gives 0.25. With neither, the fraction is 0.
        val fraction = when {
            item.percent > 0.0 -> (item.percent / 100.0).toFloat()
            item.durationMs > 0 -> item.positionMs.toFloat() / item.durationMs
            else -> 0f
        }
        // coerceIn keeps the bar within 0..1, so a percent of 130 still draws a full bar.
        HexProgressBar(progress = fraction.coerceIn(0f, 1f), modifier = Modifier.fillMaxWidth())
    }
}

/** A history row: poster, title, the episode watched and when. */
@Composable
internal fun HistoryCard(item: CloudHistoryItem, onOpen: () -> Unit) {
    // Reads the episode and watchedAt from the history record; the content drives poster and
    // title.
    val history = item.history
    val episode = if (history.season > 0 && history.episode > 0.0) "فصل ${history.season} • قسمت ${formatEpisodeNumber(history.episode)}" else ""
    // Keeps the first ten characters of watchedAt and drops blank parts before joining. With no
    // episode the subtitle is just that text, and with both blank it is empty.
    LibraryRow(item.content, onOpen, subtitle = listOf(episode, history.watchedAt.take(10)).filter { it.isNotBlank() }.joinToString(" • ")) {}
}

/** A search result in the list page: adds the title, or says it is already in the list. */
@Composable
internal fun SearchListAddCard(card: TitleCard, isInList: Boolean, onClick: () -> Unit, onToggleList: () -> Unit) {
    // Any type other than "series" is labelled as a film. The year is printed as given.
    LibraryRow(card, onClick, subtitle = "${if (card.type == "series") "سریال" else "فیلم"} • ${card.year}") {
        // Disabled once the title is in the list, so the toggle can only add.
        TextButton(onClick = onToggleList, enabled = !isInList) {
            Text(if (isInList) "در لیست" else "افزودن", fontSize = 10.sp)
        }
    }
}

/** A list's cover mosaic (or first poster), title and title count. */
@Composable
internal fun InstagramListCollectionCard(summary: UserListSummary, onClick: () -> Unit, modifier: Modifier) {
    // The cover is the first listed cover, then the first item's poster, then orEmpty's result
    // when the list has no items.
    val cover = summary.covers.firstOrNull() ?: summary.items.firstOrNull()?.poster.orEmpty()
    Column(modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AsyncImage(
            model = cover,
            contentDescription = summary.title,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.4f)
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop,
        )
        Text(summary.title, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The larger of the reported count and the loaded items is shown: itemsCount 12 with 5
        // loaded items shows 12, and itemsCount 0 with 3 items shows 3.
        Text("${maxOf(summary.itemsCount, summary.items.size)} عنوان", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.sp)
    }
}

/** One row of two list cards. */
@Composable
internal fun ProfileListRow(row: List<MyList>, onList: (MyList) -> Unit) {
    // Cards share the row width through equal weights.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        row.forEach { list -> InstagramListCollectionCard(list, { onList(list) }, Modifier.weight(1f)) }
        // Pads a one-card row with a weighted spacer so the card stays half width. Two cards add
        // none, and a larger row makes repeat run zero times.
        repeat(2 - row.size) { Spacer(Modifier.weight(1f)) }
    }
}

/**
 * A signed-in device, with a revoke button unless it is the current device.
 */
@Composable
internal fun DeviceCard(device: AccountDevice, isCurrent: Boolean, onRevoke: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.24f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // The name falls back to the platform, then to a generic label, when each is
                // blank.
                Text(device.name.ifBlank { device.platform.ifBlank { "دستگاه" } }, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Only non-blank parts are joined, so a missing app version leaves no empty
                // separator.
                Text(
                    listOf(device.platform, device.appVersion, device.lastSeenAt).filter { it.isNotBlank() }.joinToString(" • "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 9.5.sp,
                )
            }
            // The current device shows a label instead of a revoke button, so this card never
            // offers revoking it.
            if (isCurrent) {
                Text("همین دستگاه", color = MaterialTheme.colorScheme.primary, fontSize = 10.sp)
            } else {
                TextButton(onClick = onRevoke) { Text("خروج", color = MaterialTheme.colorScheme.error, fontSize = 10.sp) }
            }
        }
    }
}

/**
 * Shared row for the library cards: the whole row is clickable. The trailing slot renders under
 * the title and subtitle, not at the row's end.
 */
@Composable
private fun LibraryRow(card: TitleCard, onClick: () -> Unit, subtitle: String, trailing: @Composable () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed 46 × 68 dp poster, cropped to fill.
        AsyncImage(
            model = card.poster,
            contentDescription = null,
            modifier = Modifier.size(46.dp, 68.dp).clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Falls back to the English title when the Persian one is blank, cut to one line.
            Text(card.titleFa.ifBlank { card.titleEn }, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank subtitle is skipped entirely instead of leaving an empty line.
            if (subtitle.isNotBlank()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.sp)
            trailing()
        }
    }
}

/**
 * Page frame for the paged pages: safe-drawing insets, a top bar, then the content.
 */
@Composable
internal fun PageColumn(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // The bottom 78 dp stay empty below the content. The list pages that build their own Column do
    // not reserve it.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(bottom = 78.dp)) {
        AccountChildTopBar(title = title, onBack = onBack)
        content()
    }
}

/** Loads the next page once the grid shows one of its last items. */
@Composable
internal fun ObserveGridEnd(state: LazyGridState, count: Int, collector: () -> FlowCollector<Int>) {
    // Keyed on both the state and the count, so each new count cancels the old collection and
    // starts a fresh one with a rebuilt collector.
    LaunchedEffect(state, count) {
        // With no items there is nothing to watch, so no collector is ever built for an empty
        // grid.
        if (count == 0) return@LaunchedEffect
        // Emits the last visible index, or 0 when nothing is laid out. distinctUntilChanged passes
        // an index only when it moves, not on every frame of a scroll.
        snapshotFlow { state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .distinctUntilChanged()
            .collect(collector())
    }
}

/** Loads the next page once the list shows one of its last items. */
@Composable
internal fun ObserveListEnd(state: LazyListState, count: Int, collector: () -> FlowCollector<Int>) {
    // Same lifecycle as ObserveGridEnd: a new count restarts collection with a fresh collector.
    LaunchedEffect(state, count) {
        // Skips observation entirely while the list is empty.
        if (count == 0) return@LaunchedEffect
        // Emits only changes of the last visible index, with 0 when no item is visible.
        snapshotFlow { state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .distinctUntilChanged()
            .collect(collector())
    }
}

/**
 * Small inline spinner used for next-page and search loading.
 */
@Composable
internal fun MoreLoadingIndicator() {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
    }
}

/**
 * Alias of MoreLoadingIndicator with the same size and padding.
 */
@Composable
internal fun ProfileMoreLoading() = MoreLoadingIndicator()

/**
 * Larger spinner with 48 dp vertical padding, used when a page has nothing to show yet.
 */
@Composable
internal fun ProfileBlockLoading() {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(32.dp), strokeWidth = 2.5.dp)
    }
}

/**
 * Error text with a retry button. The caller decides whether the retry forces a reload or fetches
 * the next page.
 */
@Composable
internal fun ProfileRetry(message: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        TextButton(onClick = onRetry, content = ProfileScreenSingletons.retryLabel)
    }
}

/**
 * Centred title and explanation shown when a load finished with no items.
 */
@Composable
internal fun ProfileEmptyBlock(title: String, body: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
    }
}
