/*
 * Shows a paged grid of poster cards for one content type, driven by the state that
 * BrowseViewModel exposes. The view model is initialized for the type, and more pages are
 * requested as the user scrolls toward the end of the list. While the list is empty, the screen
 * shows a full-page spinner or an error instead of the grid. Otherwise a header is drawn over the
 * grid, and an info sheet opens for whichever card's info action was tapped.
 */
package com.mitato.android.feature.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mitato.android.feature.titleinfo.TitleInfoSheet
import com.mitato.android.ui.components.ErrorState
import com.mitato.android.ui.components.FullPageLoading
import com.mitato.android.ui.components.POSTER_GRID_COLUMNS
import com.mitato.android.ui.components.PosterCard
import com.mitato.android.ui.components.ScrollAwareHeader
import com.mitato.android.ui.components.hexHeaderContentTopPadding
import com.mitato.android.ui.components.rememberScrollAwareHeaderVisible
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun BrowseScreen(type: String, onTitle: (Int) -> Unit, viewModel: BrowseViewModel = viewModel()) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Holds the id of the card whose info sheet is open, or null when none is. It is saveable, so
    // the open sheet survives activity recreation.
    var infoId by rememberSaveable { mutableStateOf<Int?>(null) }
    val gridState = rememberLazyGridState()
    val headerVisible = rememberScrollAwareHeaderVisible(gridState)
    val headerTopPadding = hexHeaderContentTopPadding()
    // Keyed on type, so switching type calls initialize again.
    LaunchedEffect(type) { viewModel.initialize(type) }
    // These keys restart the effect whenever a value read inside collect changes, so the check
    // never uses stale state. After a restart the flow re-emits the current index. With 20 items
    // (lastIndex 19), an index of 14 or more triggers loading.
    LaunchedEffect(gridState, state.items.size, state.page, state.endReached, state.loading) {
        // Request the next page once the last visible item is within 5 of the end
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { if (it >= state.items.lastIndex - 5 && state.items.isNotEmpty() && !state.loading && !state.endReached) viewModel.loadMore() }
    }
    // The full-page states apply only while the list is empty. An error that arrives after items
    // exist leaves the grid showing.
    if (state.loading && state.items.isEmpty()) FullPageLoading(Modifier.fillMaxSize()) else if (state.error != null && state.items.isEmpty()) ErrorState(state.error.orEmpty(), viewModel::refresh, Modifier.fillMaxSize()) else {
        Box(contentAlignment = Alignment.TopStart, modifier = Modifier.fillMaxSize()) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(POSTER_GRID_COLUMNS),
                state = gridState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, top = headerTopPadding, end = 12.dp, bottom = 98.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // Ids serve as keys, so they must be unique across all loaded pages.
                items(state.items, key = { it.id }) { card -> PosterCard(card, onClick = { onTitle(card.id) }, onInfo = { infoId = card.id }) }
                // Shows a full-row spinner below the existing cards while the next page loads.
                if (state.loading && state.items.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { FullPageLoading(Modifier.padding(vertical = 16.dp)) }
            }
            // It is drawn after the grid inside the Box, so it sits on top. Any type other than
            // "series" gets the second title.
            ScrollAwareHeader(headerVisible, title = if (type == "series") "سریال" else "فیلم")
        }
        // Dismissing the sheet clears infoId, which removes the sheet.
        infoId?.let { TitleInfoSheet(it, { infoId = null }) }
    }
}
