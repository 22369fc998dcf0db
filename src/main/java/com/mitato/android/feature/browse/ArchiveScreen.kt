/*
 * Shows a paged grid of either poster cards or taxonomy term cards, driven by ArchiveViewModel's
 * state. The composable builds an ArchiveQuery from its arguments, hands it to the view model when
 * the query key changes, and watches the grid's last visible index to ask for more pages.
 * Full-page loading and error views replace the grid only while no items exist; once items are
 * present, loading and error appear as full-width footer rows. A scroll-aware header sits over the
 * grid, and a poster's info action opens TitleInfoSheet until it is dismissed.
 */
package com.mitato.android.feature.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.mitato.android.core.model.AppMoreTarget
import com.mitato.android.feature.titleinfo.TitleInfoSheet
import com.mitato.android.ui.components.ErrorState
import com.mitato.android.ui.components.FullPageLoading
import com.mitato.android.ui.components.POSTER_GRID_COLUMNS
import com.mitato.android.ui.components.PosterCard
import com.mitato.android.ui.components.ScrollAwareHeader
import com.mitato.android.ui.components.TaxonomyCard
import com.mitato.android.ui.components.hexHeaderContentTopPadding
import com.mitato.android.ui.components.rememberScrollAwareHeaderVisible
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun ArchiveScreen(
    title: String,
    contentType: String,
    taxonomy: String,
    termId: Int,
    hexListId: Int,
    onBack: () -> Unit,
    onTitle: (Int) -> Unit,
    onNavigateTarget: (AppMoreTarget) -> Unit,
    showRank: Boolean = false,
    archiveViewModel: ArchiveViewModel = viewModel()
) {
    // A new ArchiveQuery is built on every recomposition, but initialize is keyed on query.key, so
    // it reruns only when that key changes.
    val query = ArchiveQuery(title, contentType, taxonomy, termId, hexListId)
    val state by archiveViewModel.state.collectAsStateWithLifecycle()
    // Holds the title id of the open info sheet, with null meaning no sheet; rememberSaveable
    // keeps it across configuration changes.
    var infoTitleId by rememberSaveable { mutableStateOf<Int?>(null) }
    val gridState = rememberLazyGridState()
    val headerVisible = rememberScrollAwareHeaderVisible(gridState)
    val headerTopPadding = hexHeaderContentTopPadding()
    LaunchedEffect(query.key) { archiveViewModel.initialize(query) }
    // Load the next page once the last visible item gets close to the end of the list
    LaunchedEffect(gridState, state.itemCount, state.page, state.endReached, state.loading, state.error) {
        // The effect restarts whenever a listed state field changes, so the collector reads fresh
        // values. The flow emits -1 when nothing is laid out, and distinctUntilChanged drops
        // repeats while scrolling.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                val threshold = state.itemCount - 6
                // With 40 items the threshold is 34, so a load starts once index 34 is visible.
                // The itemCount guard matters when the list is empty: the threshold is then -6,
                // which -1 would pass.
                if (lastVisible >= threshold && state.itemCount > 0 && state.error == null && !state.loading && !state.endReached) {
                    archiveViewModel.loadMore()
                }
            }
    }
    // These early returns also skip the info sheet at the end, so no sheet is drawn while a
    // full-page state shows.
    if (state.loading && state.itemCount == 0) {
        FullPageLoading(Modifier.fillMaxSize())
        return
    }
    if (state.error != null && state.itemCount == 0) {
        // state is a delegated property, so no smart cast applies; orEmpty yields the non-null
        // String that ErrorState takes.
        ErrorState(state.error.orEmpty(), archiveViewModel::refresh, Modifier.fillMaxSize())
        return
    }
    Box(Modifier.fillMaxSize()) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(POSTER_GRID_COLUMNS),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = headerTopPadding, bottom = 98.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            // Term keys combine taxonomy and id, so equal ids from different taxonomies still get
            // distinct keys; lazy grid keys must be unique.
            if (state.outputType == "terms") {
                items(state.terms, key = { card -> "${card.taxonomy}:${card.id}" }) { card ->
                    TaxonomyCard(card, onClick = { onNavigateTarget(card.target) })
                }
            } else {
                // Poster keys are the title id alone, so the list must not hold the same id twice.
                items(state.items, key = { card -> card.id }) { card ->
                    PosterCard(
                        card,
                        onClick = { onTitle(card.id) },
                        onInfo = { infoTitleId = card.id },
                        rank = if (showRank) card.top250Rank else null
                    )
                }
            }
            // maxLineSpan stretches the footer across all columns of the grid.
            if (state.loading && state.itemCount > 0) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }
            // With items already shown, the error becomes a retry row; the full-page error above
            // uses refresh instead.
            if (state.error != null && state.itemCount > 0) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    TextButton(onClick = archiveViewModel::retry) {
                        Text("خطا در بارگذاری - تلاش مجدد")
                    }
                }
            }
            // This row can only appear with no error, because an error on an empty list returned
            // earlier.
            if (!state.loading && state.itemCount == 0) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text("موردی برای نمایش وجود ندارد.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // Falls back from the view model's resolved title to the passed title, then to a fixed
        // default label.
        val resolvedTitle = state.resolvedTitle.ifBlank { title.ifBlank { "آرشیو" } }
        ScrollAwareHeader(
            visible = headerVisible,
            onBack = onBack,
            title = resolvedTitle
        )
    }
    // Drawn after the Box so it layers above the grid; dismissing resets the id to null.
    infoTitleId?.let { id ->
        TitleInfoSheet(
            titleId = id,
            onDismiss = { infoTitleId = null }
        )
    }
}
