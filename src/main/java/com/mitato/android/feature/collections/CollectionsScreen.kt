/*
 * Shows a searchable, genre-filtered, paged two-column grid of collection cards, driven by the
 * state of CollectionsViewModel. The screen collects that state and lays out the search field and
 * the genre row as full-width header items, then one tile per collection, then at most one footer
 * chosen from loading, error or empty. Two effects link scrolling to state: one returns to the top
 * after a query or genre change, and the other calls loadMore as the last visible index nears the
 * end of the list. Search, genre and retry actions go back to the view model, while a tile tap
 * hides the keyboard and calls onCollection.
 */
package com.mitato.android.feature.collections

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.mitato.android.core.model.CollectionCard
import com.mitato.android.ui.components.CatalogSearchField
import com.mitato.android.ui.components.ErrorState
import com.mitato.android.ui.components.ScrollAwareHeader
import com.mitato.android.ui.components.hexHeaderContentTopPadding
import com.mitato.android.ui.components.rememberScrollAwareHeaderVisible
import com.mitato.android.ui.theme.HexControlSize
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun CollectionsScreen(
    onBack: () -> Unit,
    onCollection: (CollectionCard) -> Unit,
    collectionsViewModel: CollectionsViewModel = viewModel(),
) {
    val state by collectionsViewModel.state.collectAsStateWithLifecycle()
    val gridState = rememberLazyGridState()
    val keyboardController = LocalSoftwareKeyboardController.current
    val topBarVisible = rememberScrollAwareHeaderVisible(gridState)
    val hexHeaderPadding = hexHeaderContentTopPadding()
    // These remembered copies survive recreation, so an effect that restarts with an unchanged
    // query and genre finds no difference and leaves the scroll position alone.
    var displayedQuery by rememberSaveable { mutableStateOf(state.query) }
    var displayedGenre by rememberSaveable { mutableStateOf(state.genre) }
    // Jump back to the top whenever the search query or genre filter changes.
    LaunchedEffect(state.query, state.genre) {
        // On first composition both pairs match, so nothing scrolls; only a real change in query
        // or genre resets the grid and records the new pair.
        if (displayedQuery != state.query || displayedGenre != state.genre) {
            gridState.scrollToItem(0)
            displayedQuery = state.query
            displayedGenre = state.genre
        }
    }

    // Watch the last visible grid index to request the next page.
    LaunchedEffect(gridState, state.items.size, state.page, state.loading, state.endReached, state.error) {
        // Restarting on these keys makes the flow emit the current index again, so after a page
        // arrives or an error clears, a user already at the bottom can trigger another load even
        // though distinctUntilChanged would otherwise hold back the unchanged index. An empty
        // layout yields -1.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                if (
                    !state.loading &&
                    !state.endReached &&
                    state.error == null &&
                    state.items.isNotEmpty() &&
                    lastVisible >= state.items.lastIndex - 10
                ) {
                    // The threshold compares a grid index with a list index, and the search and
                    // genre rows take grid indices 0 and 1. With 40 items, lastIndex is 39 and the
                    // threshold is 29, so the load fires once grid index 29, the 28th tile, is
                    // visible.
                    collectionsViewModel.loadMore()
                }
            }
    }

    Box(Modifier.fillMaxSize()) {
        // Top padding comes from hexHeaderContentTopPadding so the first row starts below the
        // overlaid header.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(
                start = 12.dp,
                top = hexHeaderPadding,
                end = 12.dp,
                bottom = 98.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Spanning maxLineSpan gives this row the full width. onSearch only hides the
            // keyboard, because search already runs on every text change and clearing searches
            // with an empty string.
            item(key = "search", span = { GridItemSpan(maxLineSpan) }) {
                CatalogSearchField(
                    value = state.query,
                    onValueChange = collectionsViewModel::search,
                    onClear = { collectionsViewModel.search("") },
                    onSearch = { keyboardController?.hide() },
                    placeholder = "جستجو در کالکشن‌ها…",
                )
            }
            item(key = "genres", span = { GridItemSpan(maxLineSpan) }) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(HexControlSize.gap)) {
                        item(key = "all") {
                            // The "all" chip is selected when genre is blank, and choosing it
                            // sends an empty genre to the view model.
                            GenreButton("همه", state.genre.isBlank()) { collectionsViewModel.selectGenre("") }
                        }
                        // Genre chips are keyed and matched by id, so the selection highlight
                        // depends on state.genre equalling genre.id, not the displayed name.
                        items(state.genres, key = { it.id }) { genre ->
                            GenreButton(genre.name, state.genre == genre.id) { collectionsViewModel.selectGenre(genre.id) }
                        }
                    }
                    // The total is hidden while a load runs or an error is shown, so a stale count
                    // is not displayed next to those footers.
                    if (!state.loading && state.error == null) {
                        Text(
                            text = "${state.total} کالکشن",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            // The "collection-" prefix keeps tile keys from colliding with the fixed keys such as
            // "search", "genres" or "loading", even if an id equals one of them.
            items(state.items, key = { "collection-${it.id}" }) { collection ->
                CollectionTile(collection) {
                    keyboardController?.hide()
                    onCollection(collection)
                }
            }
            // Only one footer appears: loading takes precedence over error, and the empty message
            // shows only when nothing is loading and there is no error.
            if (state.loading) {
                item(key = "loading", span = { GridItemSpan(maxLineSpan) }) {
                    LoadingItem()
                }
            } else if (state.error != null) {
                item(key = "error", span = { GridItemSpan(maxLineSpan) }) {
                    // Because state is a delegated property, the null check above cannot
                    // smart-cast error, so orEmpty supplies the non-null String.
                    ErrorState(state.error.orEmpty(), onRetry = collectionsViewModel::retry, modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp))
                }
            } else if (state.items.isEmpty()) {
                item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                    EmptyItem()
                }
            }
        }
        // Drawn after the grid in the same Box, the header sits on top of the content, and its
        // visibility follows the grid's scrolling through rememberScrollAwareHeaderVisible.
        ScrollAwareHeader(
            visible = topBarVisible,
            title = state.title,
            onBack = onBack,
        )
    }
}

@Composable
internal fun GenreButton(name: String, selected: Boolean, onClick: () -> Unit) {
    // A corner size of 50 means 50 percent of the shorter side, which gives the chip fully rounded
    // ends at any width.
    val shape = RoundedCornerShape(50)
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = shape,
        color = if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        },
        contentColor = if (selected) {
            MaterialTheme.colorScheme.onPrimary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
        border = BorderStroke(
            1.dp,
            if (selected) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.08f),
        ),
    ) {
        Box(
            modifier = Modifier
                .heightIn(min = HexControlSize.height)
                .padding(horizontal = HexControlSize.horizontalPadding),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                name,
                fontSize = HexControlSize.text,
                fontWeight = FontWeight.Medium,
                lineHeight = HexControlSize.lineHeight,
                maxLines = 1,
            )
        }
    }
}

@Composable
internal fun CollectionTile(card: CollectionCard, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The 16:9 box is clipped to the rounded shape before the border and gradient are drawn,
        // so the image and background follow the same corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(shape)
                .border(1.dp, Color.White.copy(alpha = 0.08f), shape)
                .background(Brush.linearGradient(listOf(Color(0xFF34332A), Color(0xFF191B21)))),
            contentAlignment = Alignment.Center,
        ) {
            // This label is drawn first, so a loaded image, drawn later in the Box, covers it;
            // with a blank image URL it stays visible over the gradient.
            Text("کالکشن", color = Color.White.copy(alpha = 0.16f), fontSize = 16.sp, fontWeight = FontWeight.Black)
            if (card.image.isNotBlank()) {
                AsyncImage(
                    card.image,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The count badge is declared last, so it sits above the image; AbsoluteAlignment
            // keeps it at the bottom-left even in a right-to-left layout.
            Text(
                "${card.count} عنوان",
                modifier = Modifier
                    .align(AbsoluteAlignment.BottomLeft)
                    .padding(6.dp)
                    .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(5.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 9.sp,
                lineHeight = 13.sp,
            )
        }
        // The name is limited to one centered line and ellipsized, so tiles in the same row keep
        // equal heights.
        Text(
            card.name,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Footer while a page loads; its body is CollectionsScreenSingletons.loadingItem. */
@Composable
private fun LazyGridItemScope.LoadingItem() {
    CollectionsScreenSingletons.loadingItem(this)
}

/** Shown when a finished load has no collections; the body is CollectionsScreenSingletons.emptyItem. */
@Composable
private fun LazyGridItemScope.EmptyItem() {
    // Passing this hands the LazyGridItemScope receiver to the shared body, so it can use
    // item-scope modifiers.
    CollectionsScreenSingletons.emptyItem(this)
}
