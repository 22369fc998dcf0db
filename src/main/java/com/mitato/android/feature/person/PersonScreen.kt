/*
 * Renders a person's profile page: a top bar, a header with photo, work counts and biography
 * preview, filter tabs, and a poster grid of the person's works. PersonScreen collects the view
 * model's state and chooses between a loading view, an error view and the content list. It holds
 * three pieces of UI state (the selected title id, whether the biography sheet is open, and the
 * active filter), and the header, tabs and grid change them through callbacks. Works are filtered
 * by the selected tab's type and split into rows of POSTER_GRID_COLUMNS. The biography sheet and
 * TitleInfoSheet are composed after the main column, so they draw over it.
 */
package com.mitato.android.feature.person

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mitato.android.core.model.PersonPayload
import com.mitato.android.feature.titleinfo.TitleInfoSheet
import com.mitato.android.ui.components.AccountChildTopBar
import com.mitato.android.ui.components.ErrorState
import com.mitato.android.ui.components.FullPageLoading
import com.mitato.android.ui.components.InlineMoreText
import com.mitato.android.ui.components.MitatoAvatarImage
import com.mitato.android.ui.components.POSTER_GRID_COLUMNS
import com.mitato.android.ui.components.UserListPosterGridRow
import com.mitato.android.ui.theme.HexBorders

/**
 * Screen entry point; onTitle receives a work's id when a poster is tapped, while the info action
 * only opens TitleInfoSheet here and never calls onTitle.
 */
@Composable
fun PersonScreen(
    onBack: () -> Unit,
    onTitle: (Int) -> Unit,
    viewModel: PersonViewModel = viewModel(),
) {
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val person = uiState.data
    // Keying these saveable states on person?.id discards and reinitialises them when a different
    // person loads, so a filter or open sheet never carries over from one person to the next; they
    // still survive configuration changes for the same person.
    var selectedTitleId by rememberSaveable(person?.id) { mutableStateOf<Int?>(null) }
    var showBiography by rememberSaveable(person?.id) { mutableStateOf(false) }
    var filter by rememberSaveable(person?.id) { mutableStateOf(PersonWorksFilter.All) }
    val listState = rememberLazyListState()
    // Recomputed only when the works list or the filter changes; a filter whose type is null keeps
    // every item, otherwise only items with an equal type remain, and missing data yields an empty
    // list that leads to the empty-state message.
    val filteredWorks = remember(person?.works, filter) {
        val works = person?.works ?: emptyList()
        works.filter { item -> filter.type == null || item.type == filter.type }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        AccountChildTopBar(title = person?.name.orEmpty(), onBack = onBack)
        when {
            // Branch order matters: the spinner shows only while loading with no data yet, so a
            // refresh that already has data keeps the list visible instead of blanking it.
            uiState.loading && person == null -> FullPageLoading(Modifier.fillMaxSize())
            // Reached when there is no data and no load in progress; a null error becomes an empty
            // message, and retry delegates to the view model's refresh.
            person == null -> ErrorState(message = uiState.error.orEmpty(), onRetry = viewModel::refresh, modifier = Modifier.fillMaxSize())
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                state = listState,
                contentPadding = PaddingValues(bottom = 78.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Fixed keys keep the header and tabs as stable list items, so filtering only
                // replaces the items below them.
                item(key = "person-header") {
                    PersonProfileHeader(
                        person = person,
                        onMoreBiography = { showBiography = true },
                    )
                }
                item(key = "person-works-tabs") {
                    PersonWorksTabs(selected = filter, onSelect = { filter = it })
                }
                if (filteredWorks.isEmpty()) {
                    // Including the filter name gives each empty message its own key, so switching
                    // between two empty tabs is treated as a different item rather than a reused
                    // one.
                    item(key = "person-empty-${filter.name}") {
                        Text(
                            text = when (filter) {
                                PersonWorksFilter.All -> "اثری برای نمایش وجود ندارد"
                                PersonWorksFilter.Movies -> "فیلمی برای نمایش وجود ندارد"
                                PersonWorksFilter.Series -> "سریالی برای نمایش وجود ندارد"
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 24.dp, vertical = 32.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                } else {
                    // Works are laid out three per row.
                    val rows = filteredWorks.chunked(POSTER_GRID_COLUMNS)
                    // chunked never yields an empty row, so row.first() always exists. For
                    // example, 7 works give rows of 3, 3 and 1.
                    items(
                        items = rows,
                        key = { row -> "person-${filter.name}-${row.first().id}" },
                    ) { row ->
                        UserListPosterGridRow(
                            row = row,
                            onTitle = onTitle,
                            onInfo = { id -> selectedTitleId = id },
                        )
                    }
                }
            }
        }
    }
    // Requires a non-blank description as well as the flag, matching the header, which only offers
    // the more action when a description exists; the person null check also keeps the sheet closed
    // while data is missing.
    if (showBiography && person != null && person.description.isNotBlank()) {
        PersonBiographySheet(
            person = person,
            onDismiss = { showBiography = false },
        )
    }
    // Always composed with the current selection; the grid's info callback sets the id and
    // dismissal resets it to null.
    TitleInfoSheet(
        titleId = selectedTitleId,
        onDismiss = { selectedTitleId = null },
    )
}

/**
 * Shows the circular photo next to three counters, then the name and a shortened biography whose
 * more action opens the full sheet through onMoreBiography.
 */
@Composable
private fun PersonProfileHeader(
    person: PersonPayload,
    onMoreBiography: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Surface(
                modifier = Modifier.size(86.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surfaceVariant,
                border = HexBorders.personPhoto,
            ) {
                MitatoAvatarImage(person.image, person.name, Modifier.fillMaxSize())
            }
            Spacer(Modifier.width(18.dp))
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The counters come from person.counts rather than being counted from the works
                // list, so they do not change with the selected tab.
                PersonStat(person.counts.all, "اثر", Modifier.weight(1f))
                PersonStat(person.counts.movies, "فیلم", Modifier.weight(1f))
                PersonStat(person.counts.series, "سریال", Modifier.weight(1f))
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // TextAlign.Right is absolute, so the name stays right-aligned whatever the layout
            // direction is, unlike Alignment.Start on the enclosing column.
            Text(
                text = person.name,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Right,
            )
            // A blank description hides the preview entirely, so no empty line or more action
            // appears.
            if (person.description.isNotBlank()) {
                InlineMoreText(
                    text = person.description,
                    onMore = onMoreBiography,
                    modifier = Modifier.fillMaxWidth(),
                    style = LocalTextStyle.current.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 9.6.sp,
                        textAlign = TextAlign.Right,
                        lineHeight = 16.sp,
                    ),
                )
            }
        }
    }
}

/**
 * One counter cell: the number above its label, centred within whatever width the caller's weight
 * modifier gives it.
 */
@Composable
private fun PersonStat(
    value: Int,
    label: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // coerceAtLeast(0) clamps negative counts, so a value of -3 is shown as "0" while 12 stays
        // "12".
        Text(
            text = value.coerceAtLeast(0).toString(),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
        )
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 8.2.sp,
        )
    }
}

@Composable
private fun PersonWorksTabs(
    selected: PersonWorksFilter,
    onSelect: (PersonWorksFilter) -> Unit,
) {
    // The indicator index uses the enum's ordinal, and entries iterates in declaration order, so
    // the highlighted tab matches the tab built at that same position.
    TabRow(
        selectedTabIndex = selected.ordinal,
        containerColor = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.primary,
    ) {
        // One tab per filter value; tapping only reports the choice upward, and the caller stores
        // it and triggers the regrouping of the grid.
        PersonWorksFilter.entries.forEach { tab ->
            Tab(
                selected = tab == selected,
                onClick = { onSelect(tab) },
                modifier = Modifier.height(46.dp),
                text = {
                    Text(
                        text = tab.label,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                },
                selectedContentColor = MaterialTheme.colorScheme.primary,
                unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Full biography in a modal sheet with a title row, close button, divider and scrollable
 * selectable text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PersonBiographySheet(
    person: PersonPayload,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to its full height instead of stopping at a
    // half-open state first.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // The column takes 75% of the height available to it, and the weighted list below the
        // title row and divider fills what remains, so long biographies scroll inside the sheet
        // rather than stretching it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.75f),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Long names are cut off with an ellipsis after two lines, and the weight leaves
                // room for the close button.
                Text(
                    text = "بیوگرافی ${person.name}",
                    modifier = Modifier.weight(1f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Right,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // The close button calls the same onDismiss as a swipe or outside tap, so both
                // paths clear the caller's flag.
                IconButton(onClick = onDismiss) { personScreenCloseIcon() }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f))
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp),
            ) {
                item {
                    // SelectionContainer lets the user select and copy the biography text.
                    SelectionContainer {
                        Text(
                            text = person.description,
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Right,
                            lineHeight = 24.sp,
                        )
                    }
                }
            }
        }
    }
}
