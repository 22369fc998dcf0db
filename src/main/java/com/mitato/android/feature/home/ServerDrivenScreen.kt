/*
 * Draws a server-defined screen as a vertical list of blocks from AppScreenViewModel, with a
 * scroll-aware header over it, a story viewer and a title info sheet. ServerDrivenScreen collects
 * the view model state, and for each block AppBlockContent picks one row composable by the first
 * content that matches. Rows size their cards through carouselItemWidth so a set number fit across
 * the width. Taps travel back up as callbacks: stories and info set local state in
 * ServerDrivenScreen, while titles, playback, targets and user lists go to the caller. Header
 * visibility is also reported outward for the surrounding chrome, and that report is reset to
 * false when the screen leaves composition.
 */
package com.mitato.android.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.mitato.android.core.model.AppBlock
import com.mitato.android.core.model.AppMoreTarget
import com.mitato.android.core.model.AppQuickLink
import com.mitato.android.core.model.StoryItem
import com.mitato.android.core.model.TitleCard
import com.mitato.android.core.progress.ProgressRecord
import com.mitato.android.feature.titleinfo.TitleInfoSheet
import com.mitato.android.ui.components.AdvertisementBanner
import com.mitato.android.ui.components.DefaultItemContentType
import com.mitato.android.ui.components.ErrorState
import com.mitato.android.ui.components.FullPageLoading
import com.mitato.android.ui.components.HexProgressBar
import com.mitato.android.ui.components.HexSectionTitle
import com.mitato.android.ui.components.ItemContentTypeLookup
import com.mitato.android.ui.components.POSTER_CAROUSEL_VISIBLE_ITEMS
import com.mitato.android.ui.components.PosterCard
import com.mitato.android.ui.components.PosterItemContent
import com.mitato.android.ui.components.ScrollAwareHeader
import com.mitato.android.ui.components.hexHeaderContentTopPadding
import com.mitato.android.ui.components.rememberScrollAwareHeaderVisible
import com.mitato.android.ui.theme.HexRadius
import kotlin.math.ceil

/**
 * Gap between cards in the title and continue-watching rows; carouselItemWidth subtracts it, so
 * the chosen number of cards still fits the width.
 */
private val CarouselSpacing = 9.dp

/**
 * The Home, Movies and Series tabs: the blocks of GET screens/{screenIdentifier}, drawn in order.
 * The screens only name a few block types, so a block is drawn by the content it carries.
 */
@Composable
fun ServerDrivenScreen(
    screenIdentifier: String,
    onOpenTitle: (Int) -> Unit,
    onPlayTitle: (Int, String, String) -> Unit,
    onNavigateTarget: (AppMoreTarget) -> Unit,
    onOpenUserList: (Int) -> Unit,
    onChromeHiddenChange: (Boolean) -> Unit,
    viewModel: AppScreenViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so a
    // backgrounded tab does not recompose from updates.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    // Derived from listState, so it must be the same state object that the LazyColumn below uses.
    val headerVisible = rememberScrollAwareHeaderVisible(listState)
    // Used as the list's top content padding, because the header is drawn over the list in the
    // same Box.
    val headerTopPadding = hexHeaderContentTopPadding()
    // Id of the title whose info sheet is open, or null; rememberSaveable keeps it across
    // configuration changes, so the sheet comes back on the same title.
    var infoTitleId by rememberSaveable { mutableStateOf<Int?>(null) }
    // The stories of the tapped strip and the one to start from; null while the viewer is closed.
    var openStories by remember { mutableStateOf<Pair<List<StoryItem>, Int>?>(null) }
    // The effects below are keyed on headerVisible and Unit, so they read the callback through
    // this holder and call the latest lambda. Without it, the dispose call would reach the lambda
    // from the first composition.
    val chromeHiddenChange by rememberUpdatedState(onChromeHiddenChange)

    // Keyed on the identifier, so a new identifier restarts the effect and calls initialize again
    // with the new value.
    LaunchedEffect(screenIdentifier) { viewModel.initialize(screenIdentifier) }
    // The bottom bar hides with the header while scrolling down.
    LaunchedEffect(headerVisible) { chromeHiddenChange(!headerVisible) }
    // The flag is one for the whole NavHost, so it is set back when this page leaves.
    DisposableEffect(Unit) {
        // onDispose runs when the screen leaves composition, so false is sent even if the header
        // was hidden at that moment.
        onDispose { chromeHiddenChange(false) }
    }

    // Loaded data stays on screen even if a later refresh sets an error; the error page appears
    // only when there is nothing to draw.
    val data = state.data
    Box(Modifier.fillMaxSize()) {
        when {
            // Retry calls viewModel.refresh, and the spinner branch below covers the wait before
            // any data or error exists.
            data == null && state.error != null -> ErrorState(state.error.orEmpty(), viewModel::refresh, Modifier.fillMaxSize())
            data == null -> FullPageLoading(Modifier.fillMaxSize())
            else -> LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = headerTopPadding, bottom = 98.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                // No key is given, so blocks are tracked by position. onOpenStory captures this
                // block, so the viewer opens on the stories of the strip that was tapped, at the
                // tapped index.
                items(data.blocks) { block ->
                    AppBlockContent(
                        block = block,
                        state = state,
                        onOpenTitle = onOpenTitle,
                        onInfo = { infoTitleId = it },
                        onPlayTitle = onPlayTitle,
                        onNavigateTarget = onNavigateTarget,
                        onOpenUserList = onOpenUserList,
                        onOpenStory = { index -> openStories = block.stories to index },
                    )
                }
            }
        }
        // Declared after the list in the same Box, so it draws above the scrolled content. The
        // movies and series identifiers get a fixed title, home gets the logo instead, and any
        // other identifier gets neither.
        ScrollAwareHeader(
            visible = headerVisible,
            title = when (screenIdentifier) {
                "movies" -> "فیلم"
                "series" -> "سریال"
                else -> null
            },
            showHomeLogo = screenIdentifier == "home",
        )
    }

    // The viewer exists only while openStories is set; destructuring yields the story list and the
    // start index. View more clears the state before navigating, so the viewer is closed when this
    // screen shows again.
    openStories?.let { (stories, startIndex) ->
        StoryViewer(
            stories = stories,
            startIndex = startIndex,
            onStoryViewed = viewModel::markStoryViewed,
            onDismiss = { openStories = null },
            onViewMore = { titleId ->
                openStories = null
                onOpenTitle(titleId)
            },
        )
    }
    // Always composed: it gets null while no title is chosen, and dismissing sets the id back to
    // null.
    TitleInfoSheet(titleId = infoTitleId, onDismiss = { infoTitleId = null })
}

/**
 * Picks one row per block by the first condition that holds, so the order sets precedence. A block
 * with both stories and items draws only the story strip, and a block that meets no condition
 * draws nothing. The continue_watching and saved_titles rows take their data from the screen
 * state, not from the block, and their type checks come before the ad, term, user list and item
 * checks.
 */
@Composable
private fun AppBlockContent(
    block: AppBlock,
    state: AppScreenUiState,
    onOpenTitle: (Int) -> Unit,
    onInfo: (Int) -> Unit,
    onPlayTitle: (Int, String, String) -> Unit,
    onNavigateTarget: (AppMoreTarget) -> Unit,
    onOpenUserList: (Int) -> Unit,
    onOpenStory: (Int) -> Unit,
) {
    when {
        block.stories.isNotEmpty() -> StoryStrip(block.stories, state.viewedStoryIds, onOpenStory)
        block.links.isNotEmpty() -> QuickLinksRow(block.links, onNavigateTarget)
        block.type == "continue_watching" -> ContinueWatchingRow(block.title, state.progress, onPlayTitle)
        block.type == "saved_titles" -> SavedTitlesRow(block.title, state.savedTitles, onOpenTitle, onInfo)
        block.ad != null -> AdvertisementBanner(block.ad, Modifier.padding(horizontal = 12.dp))
        block.terms.isNotEmpty() -> TermCardsBlock(block, onNavigateTarget)
        block.userLists.isNotEmpty() -> UserListsCarousel(block.title, block.userLists, onOpenUserList)
        block.items.isNotEmpty() -> HomeSection(block, onOpenTitle, onInfo, onNavigateTarget)
    }
}

/**
 * A plain title row: an optional header whose show-more action goes to block.moreTarget, then a
 * horizontal row of poster cards. BoxWithConstraints supplies maxWidth, so the card width is
 * worked out again whenever the row's width changes.
 */
@Composable
private fun HomeSection(
    block: AppBlock,
    onOpenTitle: (Int) -> Unit,
    onInfo: (Int) -> Unit,
    onNavigateTarget: (AppMoreTarget) -> Unit,
) {
    val cards = block.items
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (block.title.isNotBlank()) {
            // The title row is skipped when blank, and the show-more action exists only with it;
            // block.showMore is passed along with the action.
            HexSectionTitle(block.title, block.showMore, { onNavigateTarget(block.moreTarget) })
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val itemWidth = carouselItemWidth(maxWidth, POSTER_CAROUSEL_VISIBLE_ITEMS, CarouselSpacing)
            // Remembered so the item content is rebuilt only when the cards, layout, width or
            // callbacks change, not on every recomposition.
            val itemContent = remember(cards, block.layout, itemWidth, onOpenTitle, onInfo) {
                HomeSectionItemContent(cards, block.layout, itemWidth, onOpenTitle, onInfo)
            }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(CarouselSpacing),
            ) {
                // Each key is the card's id, read by casting the item to TitleCard, so keys follow
                // the cards when the list changes. Ids must be unique within the row, because lazy
                // lists reject duplicate keys.
                items(
                    count = cards.size,
                    key = HomeSectionItemKey({ (it as TitleCard).id }, cards),
                    contentType = HomeSectionItemContentType(HomeSectionNullContentType, cards),
                ) { index -> itemContent(this, index) }
            }
        }
    }
}

/**
 * Saved titles come from the screen state and are drawn like a home row, but HexSectionTitle gets
 * false here and no action, so the row has no show-more.
 */
@Composable
private fun SavedTitlesRow(
    title: String,
    cards: List<TitleCard>,
    onOpenTitle: (Int) -> Unit,
    onInfo: (Int) -> Unit,
) {
    // Nothing saved, or signed out: the block draws nothing.
    if (cards.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (title.isNotBlank()) HexSectionTitle(title, false)
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val itemWidth = carouselItemWidth(maxWidth, POSTER_CAROUSEL_VISIBLE_ITEMS, CarouselSpacing)
            val itemContent = remember(cards, onOpenTitle, onInfo, itemWidth) {
                PosterItemContent(cards, onOpenTitle, onInfo, itemWidth)
            }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(CarouselSpacing),
            ) {
                // Uses the same id key as HomeSection, but content types come from
                // ItemContentTypeLookup with DefaultItemContentType.
                items(
                    count = cards.size,
                    key = HomeSectionItemKey({ (it as TitleCard).id }, cards),
                    contentType = ItemContentTypeLookup(DefaultItemContentType, cards),
                ) { index -> itemContent(this, index) }
            }
        }
    }
}

/**
 * Chips are built by QuickLinkItemContent, which gets onNavigateTarget for the taps. No key is
 * set, so chips are tracked by index.
 */
@Composable
private fun QuickLinksRow(links: List<AppQuickLink>, onNavigateTarget: (AppMoreTarget) -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // Remembered on the links and callback only; shape is rebuilt each time but always has the
    // same 12dp radius.
    val itemContent = remember(links, onNavigateTarget) {
        QuickLinkItemContent(links, shape, onNavigateTarget)
    }
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Every chip gets the same null content type.
        items(
            count = links.size,
            contentType = QuickItemContentTypeFunction(QuickNoContentType, links),
        ) { index -> itemContent(this, index) }
    }
}

/**
 * Progress records come from the screen state, with about 2.1 cards visible so a third card peeks
 * in; each card plays its own record through onPlayTitle.
 */
@Composable
private fun ContinueWatchingRow(
    title: String,
    records: List<ProgressRecord>,
    onPlayTitle: (Int, String, String) -> Unit,
) {
    // No saved progress: the block draws nothing.
    if (records.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A blank server title falls back to a fixed heading, so this row always has a title,
        // unlike the saved row.
        HexSectionTitle(title.ifBlank { "ادامه تماشا" }, false)
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // For 2.1 visible cards carouselItemWidth counts ceil(2.1) - 1 = 2 gaps of 9dp.
            val itemWidth = carouselItemWidth(maxWidth, 2.1f, CarouselSpacing)
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(CarouselSpacing),
            ) {
                // The view model keeps one record per title, so the title id is a unique key.
                items(
                    count = records.size,
                    key = ContinueWatchingItemKey({ (it as ProgressRecord).titleId }, records),
                    contentType = ContinueWatchingItemContentType(ContinueWatchingNullContentType, records),
                ) { index ->
                    val record = records[index]
                    // Remembered per record, so the click object stays the same across
                    // recompositions until the record or the callback changes.
                    val onPlay = remember(onPlayTitle, record) { ContinueWatchingPlay(onPlayTitle, record) }
                    ContinueWatchingCard(record, Modifier.width(itemWidth), onPlay)
                }
            }
        }
    }
}

/**
 * A 16:9 image with a thin progress bar over its bottom edge, then one line of title and an
 * optional context line. The image uses the backdrop, or the poster when the backdrop is blank;
 * the text uses titleFa, or titleEn when titleFa is blank.
 */
@Composable
private fun ContinueWatchingCard(record: ProgressRecord, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(HexRadius.card)
    Column(modifier.clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(shape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            AsyncImage(
                model = record.backdrop.ifBlank { record.poster },
                contentDescription = record.titleFa.ifBlank { record.titleEn },
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Placed after the image in the Box, so it draws on top of it; record.fraction is
            // passed as the bar's progress.
            HexProgressBar(
                progress = record.fraction,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(8.dp),
                height = 3.dp,
            )
        }
        Text(
            text = record.titleFa.ifBlank { record.titleEn },
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The second line is left out when the label is blank, so cards in one row may differ in
        // height.
        if (record.contextLabel.isNotBlank()) {
            Text(
                text = record.contextLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 8.sp,
                maxLines = 1,
            )
        }
    }
}

/** Round story bubbles; a viewed story gets a dim ring, an unseen one the accent ring. */
@Composable
private fun StoryStrip(stories: List<StoryItem>, viewedStoryIds: Set<Int>, onOpen: (Int) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // No key is given; the tapped index is passed up, and ServerDrivenScreen pairs it with
        // this same list to start the viewer.
        items(stories.size) { index ->
            val story = stories[index]
            // Viewed state comes from the screen state's id set, not from the story, so a story
            // marked viewed in the view model changes its ring on the next state.
            val viewed = story.id in viewedStoryIds
            Column(
                modifier = Modifier
                    .width(68.dp)
                    .clickable { onOpen(index) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Uses the thumb, or the poster when the thumb is blank. The border is drawn at
                // the full 64dp, then the 4dp padding insets the clipped image, which leaves a gap
                // between the ring and the picture.
                AsyncImage(
                    model = story.thumb.ifBlank { story.poster },
                    contentDescription = story.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(64.dp)
                        .border(
                            2.dp,
                            if (viewed) Color.White.copy(alpha = 0.24f) else MaterialTheme.colorScheme.primary,
                            CircleShape,
                        )
                        .padding(4.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                )
                Text(
                    text = story.title,
                    fontSize = 9.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * A title card of a home row. "poster_3_2" is the layout the screens send, and every layout is
 * drawn as the poster card.
 */
@Composable
internal fun HomeCarouselCard(
    item: TitleCard,
    layout: String,
    itemWidth: Dp,
    onClick: () -> Unit,
    onInfo: () -> Unit,
) {
    // The width is forced to itemWidth, so every card in a row has the size that carouselItemWidth
    // computed.
    PosterCard(item, onClick, onInfo, modifier = Modifier.width(itemWidth))
}

/**
 * Width of a card in a row with 12dp padding on each side, so that [visible] cards fit; a
 * fraction leaves the next card peeking in. The gaps between the cards that show come off first.
 */
internal fun carouselItemWidth(maxWidth: Dp, visible: Float, spacing: Dp): Dp {
    // ceil counts a partly visible card as one that needs a gap before it: visible 2.1 rounds to 3
    // and gives 2 gaps, and visible 3.0 also gives 2.
    val gaps = spacing * (ceil(visible) - 1f)
    // The 24dp is the 12dp content padding on both sides. Example: maxWidth 360dp, spacing 9dp and
    // visible 2.1 give (360 - 24 - 18) / 2.1 ≈ 151.4dp. The 1dp floor keeps a very narrow row from
    // giving a zero or negative width.
    return ((maxWidth - 24.dp - gaps) / visible).coerceAtLeast(1.dp)
}
