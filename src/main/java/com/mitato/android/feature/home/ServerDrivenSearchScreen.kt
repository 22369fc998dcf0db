/*
 * Runs a search tab that switches between an explore view and paged results, depending on the
 * query in the SearchViewModel state. ServerDrivenSearchScreen owns the search field, the type
 * filter chips and one LazyColumn. With fewer than two characters after trimming, explore and the
 * recursive navigationItems fill that list; otherwise it gets result sections, a status row and a
 * paging footer. Opening a title, person or target from the results first asks the view model to
 * remember the query. The last visible row drives loadMore, and the bar visibility is reported
 * outward and reset to false when the screen leaves.
 */
package com.mitato.android.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.mitato.android.core.model.AppMoreTarget
import com.mitato.android.core.model.SearchItem
import com.mitato.android.core.model.SearchNavigationItem
import com.mitato.android.feature.search.SearchViewModel
import com.mitato.android.feature.titleinfo.TitleInfoSheet
import com.mitato.android.ui.components.CatalogSearchField
import com.mitato.android.ui.components.ErrorState
import com.mitato.android.ui.components.FullPageLoading
import com.mitato.android.ui.components.HexSectionTitle
import com.mitato.android.ui.components.POSTER_GRID_COLUMNS
import com.mitato.android.ui.components.PosterCard
import com.mitato.android.ui.components.rememberScrollAwareHeaderVisible
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The Search tab: the query field, the type filters and the result sections of POST search. A
 * query under two characters shows the recent searches and the navigation groups instead.
 */
@Composable
fun ServerDrivenSearchScreen(
    onOpenTitle: (Int) -> Unit,
    onOpenPerson: (Int) -> Unit,
    onPlayTitle: (Int, String, String) -> Unit,
    onNavigateTarget: (AppMoreTarget) -> Unit,
    onChromeHiddenChange: (Boolean) -> Unit,
    viewModel: SearchViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val keyboard = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()
    // Here it drives only the bottom-bar callback, since this screen draws no scroll-aware header
    // of its own.
    val barVisible = rememberScrollAwareHeaderVisible(listState)
    var infoTitleId by rememberSaveable { mutableStateOf<Int?>(null) }
    val chromeHiddenChange by rememberUpdatedState(onChromeHiddenChange)
    // The query counts as a search only with at least two characters after trimming: " a " trims
    // to "a" and stays in explore, while "ab" searches. The same flag chooses the list content,
    // shows the filters and gates loadMore.
    val searching = state.query.trim().length >= 2
    val result = state.result

    // The bottom bar hides while scrolling down, and the shared flag is set back on leaving.
    LaunchedEffect(barVisible) { chromeHiddenChange(!barVisible) }
    DisposableEffect(Unit) {
        onDispose { chromeHiddenChange(false) }
    }
    // Opening a result keeps its query among the recent searches.
    val openTitle = remember(viewModel, onOpenTitle) {
        { id: Int ->
            viewModel.rememberCurrentQuery()
            onOpenTitle(id)
        }
    }
    // The same wrapper, for people in the results.
    val openPerson = remember(viewModel, onOpenPerson) {
        { id: Int ->
            viewModel.rememberCurrentQuery()
            onOpenPerson(id)
        }
    }
    // The same wrapper, for targets in non-poster results. The explore view passes
    // onNavigateTarget directly, so its taps store no query.
    val openTarget = remember(viewModel, onNavigateTarget) {
        { target: AppMoreTarget ->
            viewModel.rememberCurrentQuery()
            onNavigateTarget(target)
        }
    }

    // Asks for the next page once the last visible row is within four of the end.
    LaunchedEffect(listState, result, state.loadingMore) {
        // snapshotFlow emits the last visible index at once and again on each change, or -1 when
        // nothing is laid out; distinctUntilChanged drops repeats while scrolling within one row.
        // The result and loadingMore keys restart the collector, so a new page or a finished load
        // runs the check again right away.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                val total = listState.layoutInfo.totalItemsCount
                // Example: with 30 rows, a last visible index of 26 meets 26 >= 30 - 4 and loads,
                // while 25 does not. Nothing loads in explore, when the result has no more pages,
                // or while a page is already loading.
                if (searching && result?.hasMore == true && !state.loadingMore && lastVisible >= total - 4) {
                    viewModel.loadMore()
                }
            }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // Typing goes to onQuery. The keyboard's search action submits and hides the keyboard; the
        // controller may be null, which the safe call allows.
        CatalogSearchField(
            value = state.query,
            onValueChange = viewModel::onQuery,
            onClear = viewModel::clearQuery,
            onSearch = {
                viewModel.submit()
                keyboard?.hide()
            },
            placeholder = "جستجوی فیلم، سریال و بازیگر…",
            modifier = Modifier
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
        // Filter chips appear only while searching and are keyed by filter id, so filter ids must
        // be unique.
        if (searching) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                items(state.filters, key = { it.id }) { filter ->
                    val selected = filter.id == state.activeType
                    // Remembered per selection and filter, so a chip gets a new click object when
                    // its selection changes. What a click on an already selected chip does is left
                    // to SearchFilterClick.
                    val onClick = remember(selected, filter) { SearchFilterClick(selected, viewModel::selectType, filter) }
                    FilterChip(selected = selected, onClick = onClick, label = { Text(filter.label, fontSize = 11.sp) })
                }
            }
        }
        // One list holds every state of the page, so listState and the paging check see explore
        // rows and result rows alike.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 8.dp, bottom = 98.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (!searching) {
                // A tapped recent search is put back into the field and submitted at once.
                explore(
                    recents = state.recents,
                    onRecent = { recent ->
                        viewModel.onQuery(recent)
                        viewModel.submit()
                    },
                    navigationItems = state.navigation?.items,
                    navigationTitle = state.navigation?.title.orEmpty(),
                    loading = state.loadingNavigation,
                    error = state.navigationError,
                    onRetry = viewModel::retry,
                    onOpenTarget = onNavigateTarget,
                )
            } else if (result == null) {
                // A search query with no result yet gives one row: the search error with retry if
                // there is one, otherwise a spinner.
                item(key = "status") {
                    if (state.searchError != null) {
                        ErrorState(state.searchError.orEmpty(), viewModel::retry, Modifier.fillMaxWidth().padding(vertical = 24.dp))
                    } else {
                        FullPageLoading(Modifier.fillMaxWidth().padding(vertical = 40.dp))
                    }
                }
            } else {
                // An empty section list gets a fixed message row, and the loop below then adds
                // nothing.
                if (result.sections.isEmpty()) {
                    item(key = "empty") {
                        Text(
                            text = "نتیجه‌ای پیدا نشد.",
                            modifier = Modifier.fillMaxWidth().padding(24.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                    }
                }
                // Each section starts with a title row keyed by its id; section ids must differ,
                // or the lazy list rejects the duplicate keys.
                result.sections.forEach { section ->
                    item(key = "section:${section.id}") { HexSectionTitle(section.title, false) }
                    if (section.layout == "posters") {
                        // Title results in rows of the poster grid's column count.
                        val rows = section.items.filter { it.card != null }.chunked(POSTER_GRID_COLUMNS)
                        // Items without a card are dropped before chunking. With a column count of
                        // three, for example, seven cards give rows of 3, 3 and 1.
                        items(rows.size, key = { "posters:${section.id}:$it" }) { rowIndex ->
                            Row(
                                Modifier.padding(horizontal = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(9.dp),
                            ) {
                                rows[rowIndex].forEach { item ->
                                    val card = item.card ?: return@forEach
                                    PosterCard(
                                        card,
                                        onClick = { openTitle(card.id) },
                                        onInfo = { infoTitleId = card.id },
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                                // Spacers take the weight of the empty columns, so cards in a
                                // short last row keep the width of cards in a full row.
                                repeat(POSTER_GRID_COLUMNS - rows[rowIndex].size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    } else {
                        // Other layouts draw one list row per item through SearchItemContent, with
                        // people and targets going through the wrappers above; these rows have no
                        // keys.
                        val itemContent = SearchItemContent(section.items, openPerson, openTarget)
                        items(
                            count = section.items.size,
                            contentType = SearchItemContentTypeFunction(SearchNoContentType, section.items),
                        ) { index -> itemContent(this, index) }
                    }
                }
                // The footer shows a spinner while the next page loads, or else the search error
                // when one is set. A failed later page therefore keeps the earlier results above
                // its retry.
                if (state.loadingMore) {
                    item(key = "more") { FullPageLoading(Modifier.fillMaxWidth().padding(16.dp)) }
                } else if (state.searchError != null) {
                    item(key = "more-error") {
                        ErrorState(state.searchError.orEmpty(), viewModel::retry, Modifier.fillMaxWidth().padding(vertical = 16.dp))
                    }
                }
            }
        }
    }
    // Opened by the poster cards' info action; infoTitleId is saved across configuration changes.
    TitleInfoSheet(titleId = infoTitleId, onDismiss = { infoTitleId = null })
}

/** The view of an empty query: recent searches, then the navigation items and their groups. */
private fun LazyListScope.explore(
    recents: List<String>,
    onRecent: (String) -> Unit,
    navigationItems: List<SearchNavigationItem>?,
    navigationTitle: String,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onOpenTarget: (AppMoreTarget) -> Unit,
) {
    // Recent searches appear only when there are some, as a single list item that holds its own
    // horizontal row.
    if (recents.isNotEmpty()) {
        item(key = "recents") {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                HexSectionTitle("جستجوهای اخیر", false)
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    items(recents) { recent ->
                        SuggestionChip(onClick = { onRecent(recent) }, label = { Text(recent, fontSize = 11.sp) })
                    }
                }
            }
        }
    }
    when {
        // Loaded navigation wins over the loading and error flags; with none of the three, nothing
        // follows the recents.
        navigationItems != null -> {
            item(key = "navigation") { HexSectionTitle(navigationTitle, false) }
            // Starts the recursion with the root path "navigation", which prefixes every key below
            // it.
            navigationItems(navigationItems, "navigation", onOpenTarget)
        }
        loading -> item(key = "navigation-loading") { FullPageLoading(Modifier.fillMaxWidth().padding(vertical = 40.dp)) }
        error != null -> item(key = "navigation-error") {
            ErrorState(error, onRetry, Modifier.fillMaxWidth().padding(vertical = 24.dp))
        }
    }
}

/** Navigation items two to a row; an item's nested groups follow as titled sections. */
private fun LazyListScope.navigationItems(
    entries: List<SearchNavigationItem>,
    path: String,
    onOpenTarget: (AppMoreTarget) -> Unit,
) {
    // Two entries per row: five entries give rows of 2, 2 and 1.
    val rows = entries.chunked(2)
    items(rows.size, key = { "$path:row:$it" }) { rowIndex ->
        Row(
            Modifier.padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            rows[rowIndex].forEach { entry ->
                NavigationTile(entry, Modifier.weight(1f)) { onOpenTarget(entry.target) }
            }
            // A tile alone in a row gets a spacer beside it, so it keeps half the width.
            if (rows[rowIndex].size < 2) Spacer(Modifier.weight(1f))
        }
    }
    // After all rows of this level, each entry's groups follow in entry order, each with a title
    // row and its own rows, and the recursion continues for as long as groups nest. The path adds
    // the entry and group ids, so keys stay distinct while entry ids differ within a level and
    // group ids differ within an entry.
    entries.forEach { entry ->
        entry.groups.forEach { group ->
            val groupPath = "$path:${entry.id}:${group.id}"
            item(key = "$groupPath:title") { HexSectionTitle(group.title, false) }
            navigationItems(group.items, groupPath, onOpenTarget)
        }
    }
}

@Composable
private fun NavigationTile(item: SearchNavigationItem, modifier: Modifier, onClick: () -> Unit) {
    // A colour the platform can't parse falls back to the model's default grey.
    val tint = remember(item.iconColor) {
        // parseColor throws IllegalArgumentException for text it does not recognise, and
        // runCatching turns that into the fallback; remember keyed on the string parses each
        // colour once.
        runCatching { Color(android.graphics.Color.parseColor(item.iconColor)) }.getOrDefault(Color(0xFF64748B))
    }
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(tint),
            contentAlignment = Alignment.Center,
        ) {
            // The square keeps its tint even without an icon; a blank URL only skips the image.
            if (item.iconUrl.isNotBlank()) {
                AsyncImage(model = item.iconUrl, contentDescription = null, modifier = Modifier.size(20.dp))
            }
        }
        Text(
            text = item.title,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A search result that is no title: a person, a term, a list or a link, with its image, title and
 * subtitle. People get a round image.
 */
@Composable
internal fun SearchEntityCard(item: SearchItem, onClick: () -> Unit) {
    // Only the kind "person" gets the circle; every other kind, including unknown ones, gets 10dp
    // corners.
    val imageShape = if (item.kind == "person") CircleShape else RoundedCornerShape(10.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = item.image,
            contentDescription = item.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(46.dp)
                .clip(imageShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        )
        // weight(1f) gives the text column the rest of the row after the 46dp image, so long
        // titles end in an ellipsis.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = item.title,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle falls back to the label, and when both are blank the second line is
            // left out.
            val subtitle = item.subtitle.ifBlank { item.label }
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 9.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
