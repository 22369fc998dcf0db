/*
 * Renders a title's detail page as one lazy column fed by the view model's state flows: a hero
 * with play, trailer, save, notification and download actions, then info and votes, cast, seasons
 * and episodes, the title's collection, recommendations, and a paged comment thread with its
 * composer. Screen-only state, such as which sheet is open and the composer's fields, lives in
 * remembered or saveable Compose state. Loads are started from effects keyed on gaps in the state:
 * missing episodes, missing comments, or a "more" item that has scrolled into view. Scrolling and
 * focus helpers work from list indexes, so they depend on the fixed item order. The download,
 * audience, GIF and title-info sheets are composed after the main Box, outside the list.
 */
package com.mitato.android.feature.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.mitato.android.R
import com.mitato.android.core.download.DownloadRecord
import com.mitato.android.core.download.DownloadStatus
import com.mitato.android.core.format.formatEpisodeNumber
import com.mitato.android.core.model.AppMoreTarget
import com.mitato.android.core.model.CloudProgress
import com.mitato.android.core.model.CommentGif
import com.mitato.android.core.model.DownloadItem
import com.mitato.android.core.model.DownloadsPayload
import com.mitato.android.core.model.EngagementUserSummary
import com.mitato.android.core.model.EpisodeItem
import com.mitato.android.core.model.IdentityBadge
import com.mitato.android.core.model.MediaSource
import com.mitato.android.core.model.TermRef
import com.mitato.android.core.model.TitleDetail
import com.mitato.android.core.settings.PlaybackDownloadPreferences
import com.mitato.android.core.util.relativeCommentTime
import com.mitato.android.core.util.serverTimestampMillis
import com.mitato.android.feature.titleinfo.TitleInfoSheet
import com.mitato.android.ui.components.AdvertisementBanner
import com.mitato.android.ui.components.ComingSoonDialog
import com.mitato.android.ui.components.CommentContentBlock
import com.mitato.android.ui.components.CommentGifPickerSheet
import com.mitato.android.ui.components.CopyLinkButton
import com.mitato.android.ui.components.DownloadTransferSummary
import com.mitato.android.ui.components.EpisodeArtwork
import com.mitato.android.ui.components.ErrorState
import com.mitato.android.ui.components.FullPageLoading
import com.mitato.android.ui.components.HeroScoreBadge
import com.mitato.android.ui.components.HexProgressBar
import com.mitato.android.ui.components.HexSectionTitle
import com.mitato.android.ui.components.MitatoAvatarImage
import com.mitato.android.ui.components.MitatoEngagementAction
import com.mitato.android.ui.components.MitatoMessageCenter
import com.mitato.android.ui.components.PosterCarousel
import com.mitato.android.ui.components.TopLeftBackButton
import com.mitato.android.ui.components.UserNameWithBadges
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val DETAIL_HEX_BADGE_ASSET = "file:///android_asset/hero_hex_badge.png"
private const val DETAIL_IMDB_BADGE_ASSET = "file:///android_asset/hero_imdb_badge.png"

/** The audience list an open sheet shows. */
private enum class AudienceSheet(val title: String) {
    /**
     * Each title serves as the sheet heading and as the text before the user count on the matching
     * chip in DetailInfo. For example, the Likers chip with 12 users reads as this title followed
     * by " 12".
     */
    Likers("پسندکنندگان"),
    Savers("ذخیره‌کنندگان"),
    Commenters("دیدگاه‌گذاران"),
}

/**
 * onPlayTitle takes the season and episode as strings. A movie or a trailer passes empty strings
 * for both. The variant is "auto" from the hero, "trailer" from the trailer button, or the variant
 * id chosen on an episode card.
 */
@Composable
fun DetailScreen(
    onBack: () -> Unit,
    onOpenTitle: (Int) -> Unit,
    onPlayTitle: (titleId: Int, season: String, episode: String, variant: String) -> Unit,
    onOpenTaxonomy: (termId: Int, collectionName: String, contentType: String) -> Unit,
    onNavigateTarget: (AppMoreTarget) -> Unit,
    onOpenPerson: (Int) -> Unit,
    onOpenUser: (Int) -> Unit,
    onOpenProfile: () -> Unit,
    onOpenOfflineSubtitleSettings: () -> Unit,
    viewModel: DetailViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values stop updating while the screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val downloadRecords by viewModel.downloadRecords.collectAsStateWithLifecycle()
    val playbackStates by viewModel.playbackStates.collectAsStateWithLifecycle()
    val session by viewModel.session.collectAsStateWithLifecycle()
    val gifState by viewModel.commentGifs.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The preferences object is rebuilt only when the context changes. Its variant.apiValue is
    // passed to every episode card as the preferred variant.
    val preferences = remember(context) { PlaybackDownloadPreferences(context) }
    val scope = rememberCoroutineScope()
    // The one list state is shared by the play fallback, the comment focus helpers and the
    // notification scroll. Each of them addresses items by index in the order the items are
    // declared below.
    val listState = rememberLazyListState()
    val detail = state.detail
    // rememberSaveable keeps the open sheets across configuration changes. The enum can be stored
    // because Kotlin enums are Serializable.
    var audienceSheet by rememberSaveable { mutableStateOf<AudienceSheet?>(null) }
    var showDownloads by rememberSaveable { mutableStateOf(false) }
    var showComingSoon by rememberSaveable { mutableStateOf(false) }
    var showGifPicker by rememberSaveable { mutableStateOf(false) }
    // A non-null id here makes the always-composed TitleInfoSheet show that title. Dismissing the
    // sheet sets the id back to null.
    var infoTitleId by rememberSaveable { mutableStateOf<Int?>(null) }
    // This is a counter, not a flag. Each increment restarts the composer's effect keyed on its
    // value, so repeated requests focus the field again. It uses plain remember, so it starts at 0
    // after recreation, and the composer ignores 0.
    val commentFocusRequest = remember { mutableIntStateOf(0) }
    // The composer is keyed on commentComposerVersion, which the view model bumps after a
    // successful post, so a sent comment clears the text, rating, spoiler, GIF and reply target.
    val composerVersion = state.commentComposerVersion
    // Keyed on composerVersion: once the version changes, rememberSaveable drops the saved value
    // and starts over from the initial value. The five fields below reset the same way.
    var commentText by rememberSaveable(composerVersion) { mutableStateOf("") }
    var commentRating by rememberSaveable(composerVersion) { mutableFloatStateOf(0f) }
    var commentSpoiler by rememberSaveable(composerVersion) { mutableStateOf(false) }
    var replyToId by rememberSaveable(composerVersion) { mutableIntStateOf(0) }
    var replyToName by rememberSaveable(composerVersion) { mutableStateOf("") }
    // Unlike the fields above, the chosen GIF is held with plain remember. It therefore survives
    // recomposition, but not a configuration change or process recreation, and it also resets when
    // composerVersion changes.
    var commentGif by remember(composerVersion) { mutableStateOf<CommentGif?>(null) }

    // Only the exact type string "series" counts as a series. Any other type, and a null detail,
    // is handled as a movie with no episodes.
    val isSeries = detail?.type == "series"
    val episodeItems = if (isSeries) {
        // distinctBy on the progress key drops repeated season and episode pairs. Without it, two
        // list items would share the key built from that pair, and LazyColumn rejects duplicate
        // keys.
        state.episodes?.items.orEmpty().distinctBy { episodeStateKey(it.season, it.episode) }
    } else {
        // With no episodes, commentsItemIndex is 4 + 0 + 2 = 6. A season showing 10 episodes moves
        // it to 16.
        emptyList()
    }
    // Item order of the list below: hero, info, cast, seasons, one item per episode, collection,
    // recommendations, then the comments header with its composer.
    val commentsItemIndex = 4 + episodeItems.size + 2
    // The map is rebuilt when the episodes, the local playback records or the title change. It
    // maps each episode key to a fraction from 0 to 1. For example, cloud 0.4 for an episode and a
    // local record of 0.7 gives 0.7. A local record of 0.2 leaves 0.4.
    val progressByEpisode = remember(episodeItems, playbackStates, detail?.id) {
        buildMap {
            episodeItems.forEach { item ->
                val fraction = cloudProgressFraction(item.progress)
                // Cloud entries of 0 are skipped, so an unwatched episode has no entry and its
                // card shows no bar.
                if (fraction > 0f) put(episodeStateKey(item.season, item.episode), fraction)
            }
            // Local records of this title win when they are further along than the cloud.
            playbackStates
                .filter { it.titleId == detail?.id && it.season > 0 && it.episode > 0.0 }
                .forEach { record ->
                    val key = episodeStateKey(record.season, record.episode)
                    // A local record with no cloud entry is compared against 0 and stored as it
                    // is. A local fraction of 0 is stored too, but the card draws a bar only above
                    // 0.
                    put(key, maxOf(this[key] ?: 0f, record.fraction))
                }
        }
    }

    // Messages are shown once by the app-wide message host, then consumed.
    LaunchedEffect(state.message) {
        // The effect restarts only when the message value changes. After the message is handed to
        // the shared host, it is returned through consumeMessage.
        state.message?.let { message ->
            MitatoMessageCenter.show(message)
            viewModel.consumeMessage()
        }
    }
    // A series loads its default season once its detail is in, and again after a reload cleared
    // the episodes.
    val needsEpisodes = isSeries && state.episodes == null && !state.episodesLoading && state.episodesError == null
    // The effect runs when the flag becomes true. While loading, or after an error, the flag is
    // false, so a failed load is not retried in a loop. The retry row below retries with force
    // instead. The call without arguments loads the default season.
    LaunchedEffect(needsEpisodes) {
        if (needsEpisodes) viewModel.loadEpisodes()
    }
    // Opened from a notification: go to the comments, which load as soon as they show, and then
    // to the focused comment.
    LaunchedEffect(detail != null) {
        // Keyed on whether the detail exists, this runs when the detail first arrives. Scrolling
        // to the comments item composes it, and that item's own effect then starts the comment
        // load.
        if (detail != null && viewModel.hasFocusComment) listState.scrollToItem(commentsItemIndex)
    }
    // The value is 0 when no comments are loaded or no comment is focused. Id 0 never scrolls and
    // never highlights.
    val focusedCommentId = state.comments?.focusCommentId ?: 0
    LaunchedEffect(focusedCommentId) {
        // The effect reads the comments as they are when the focus id changes. A reply is found
        // through its parent, so the scroll target is the parent's top-level row.
        val items = state.comments?.items.orEmpty()
        val position = items.indexOfFirst { comment ->
            comment.id == focusedCommentId || comment.replies.any { it.id == focusedCommentId }
        }
        // The + 1 skips the comments header item, because comment rows follow it. For example, a
        // movie has header index 6, so the third comment (position 2) is item 9. If the focused
        // comment is not among the loaded ones, the position is -1 and nothing scrolls.
        if (focusedCommentId > 0 && position >= 0) listState.animateScrollToItem(commentsItemIndex + 1 + position)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        when {
            // The full-page spinner shows only while there is nothing to draw. A reload with a
            // detail already present keeps the old page on screen.
            state.loading && detail == null -> FullPageLoading(Modifier.fillMaxSize())
            // This is reached when loading has finished without a detail. A null error shows as
            // empty text, and retry calls refresh.
            detail == null -> ErrorState(
                message = state.error.orEmpty(),
                onRetry = viewModel::refresh,
                modifier = Modifier.fillMaxSize(),
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(bottom = 96.dp),
            ) {
                // The items use stable string keys. The hero must stay at index 0, because
                // commentsItemIndex and the scroll to index 3 count from it.
                item(key = "hero") {
                    DetailHero(
                        detail = detail,
                        favoriteUpdating = state.favoriteUpdating,
                        notificationUpdating = state.notificationUpdating,
                        onPlay = {
                            // The account's progress came with the detail, which may predate the
                            // last play; this device's own record of the title wins when newer.
                            val cloud = detail.viewer.progress?.takeIf { it.season > 0 && it.episode > 0.0 }
                            val cloudAt = cloud?.let { serverTimestampMillis(it.updatedAt) } ?: 0L
                            val local = playbackStates
                                .filter { it.titleId == detail.id && it.season > 0 && it.episode > 0.0 }
                                .maxByOrNull { it.updatedAt }
                                ?.takeIf { it.updatedAt > cloudAt }
                            val progress = local?.let { it.season to it.episode } ?: cloud?.let { it.season to it.episode }
                            val firstEpisode = episodeItems.firstOrNull()
                            when {
                                // The branches are checked in order. A coming-soon title only
                                // opens the dialog, and a movie plays with empty season and
                                // episode. Saved progress counts only with a positive season and
                                // episode. A local record wins only if its updatedAt is strictly
                                // newer than the cloud's parsed time. For example, cloud S2E3 at
                                // 1000 and local S2E5 at 1200 resumes S2E5, while local at 900
                                // resumes S2E3.
                                detail.isComingSoon -> showComingSoon = true
                                !isSeries -> onPlayTitle(detail.id, "", "", "auto")
                                // A series resumes the episode of its newest saved progress, else
                                // starts the first episode of the season shown.
                                progress != null ->
                                    onPlayTitle(detail.id, progress.first.toString(), formatEpisodeNumber(progress.second), "auto")
                                // firstEpisode comes from the season currently loaded, which is
                                // not necessarily season 1. With no episodes loaded, the last
                                // branch scrolls to item 3, the seasons row, where a season can be
                                // picked or the load retried.
                                firstEpisode != null ->
                                    onPlayTitle(detail.id, firstEpisode.season.toString(), formatEpisodeNumber(firstEpisode.episode), "auto")
                                else -> scope.launch { listState.animateScrollToItem(3) }
                            }
                        },
                        onTrailer = { onPlayTitle(detail.id, "", "", "trailer") },
                        onFavorite = viewModel::toggleFavorite,
                        onNotifications = viewModel::toggleTitleNotifications,
                        onDownload = {
                            showDownloads = true
                            viewModel.requestDownloads()
                        },
                    )
                }
                // The info item sits at index 1. Its content varies in height, but it is always
                // one item, so the index arithmetic holds.
                item(key = "info") {
                    DetailInfo(
                        detail = detail,
                        voteUpdating = state.voteUpdating,
                        onVote = viewModel::castVote,
                        onComments = remember(scope, listState, commentsItemIndex, session.loggedIn, onOpenProfile) {
                            // The remembered action keeps the same instance across recompositions
                            // until one of these keys changes, so a login or a change in episode
                            // count builds a new one. commentFocusRequest is not a key, because
                            // the same state object lasts as long as the screen.
                            CommentsFocusAction(
                                scope = scope,
                                listState = listState,
                                commentsItemIndex = commentsItemIndex,
                                authenticated = session.loggedIn,
                                onRequireLogin = onOpenProfile,
                                commentFocusRequest = commentFocusRequest,
                            )
                        },
                        onAudience = { sheet ->
                            audienceSheet = sheet
                            when (sheet) {
                                // The sheet state is set before the load call, so the sheet opens
                                // at once and shows the loading state while the first page is
                                // fetched.
                                AudienceSheet.Likers -> viewModel.loadLikers()
                                AudienceSheet.Savers -> viewModel.loadSavers()
                                AudienceSheet.Commenters -> viewModel.loadCommenters()
                            }
                        },
                        // A genre opens its titles under the genre taxonomy of the title's type,
                        // as search results name them.
                        onGenre = { genre ->
                            onNavigateTarget(AppMoreTarget(type = "taxonomy", taxonomy = if (isSeries) "genre-series" else "genre-movies", termId = genre.id, title = genre.name, contentType = "all"))
                        },
                    )
                }
                item(key = "cast") {
                    // The chips are recomputed only when the director or actor lists change.
                    // People without a positive id are dropped, and distinct removes chips that
                    // are equal under PersonChip's equality. The row key pairs id and role, so one
                    // person can appear as both director and actor.
                    val chips = remember(detail.directors, detail.actors) {
                        (detail.directors.map { PersonChip(it, "کارگردان") } + detail.actors.map { PersonChip(it, "بازیگر") })
                            .filter { it.person.id > 0 }
                            .distinct()
                    }
                    // With no chips this item draws nothing, but it still holds index 2, which
                    // keeps the seasons at 3 and the comments offset unchanged.
                    if (chips.isNotEmpty()) {
                        Column(Modifier.padding(top = DetailLayoutTokens.SectionGap)) {
                            DetailSectionTitle("عوامل")
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = DetailLayoutTokens.HorizontalPadding),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // The key and content-type objects are built from the same chips
                                // list that is indexed here. The item content is obtained as a
                                // function and called with this row's item scope and the index.
                                items(
                                    count = chips.size,
                                    key = PeopleRowItemKey({ "${it.person.id}:${it.role}" }, chips),
                                    contentType = PeopleRowContentType(PeopleRowNoContentType, chips),
                                ) { index ->
                                    PeopleRowItemContent(chips, 64.dp, onOpenPerson, 54.dp)(this, index)
                                }
                            }
                        }
                    }
                }
                item(key = "seasons") {
                    // A movie still emits this item, empty. That keeps index 3 for the play
                    // fallback and keeps the 4 + episodes + 2 count correct.
                    if (isSeries) {
                        // distinct matters because each season number is used directly as its
                        // chip's key. A season of 0 means no episodes payload is loaded yet, so no
                        // chip shows as selected.
                        val seasons = state.episodes?.seasons.orEmpty().distinct()
                        val selectedSeason = state.episodes?.selectedSeason ?: 0
                        Column(
                            modifier = Modifier.padding(top = DetailLayoutTokens.SectionGap, bottom = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(DetailLayoutTokens.SectionContentGap),
                        ) {
                            DetailSectionTitle("قسمت‌ها")
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = DetailLayoutTokens.HorizontalPadding),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                items(
                                    count = seasons.size,
                                    key = SeasonItemKeyAt({ it }, seasons),
                                    contentType = SeasonItemContentTypeAt(SeasonItemContentTypeDefault, seasons),
                                ) { index ->
                                    SeasonItemContent(seasons, selectedSeason, { season -> viewModel.loadEpisodes(season) })(this, index)
                                }
                            }
                            when {
                                // A running load hides any earlier error. Retrying reloads the
                                // selected season with force, rather than the default season.
                                state.episodesLoading -> SmallLoading()
                                state.episodesError != null -> RetryRow(
                                    message = state.episodesError.orEmpty(),
                                    onRetry = { viewModel.loadEpisodes(selectedSeason, force = true) },
                                )
                            }
                        }
                    }
                }
                // Each episode is its own list item, which is why commentsItemIndex grows by
                // episodeItems.size. The keys stay unique because the list was already made
                // distinct by the same key.
                items(
                    count = episodeItems.size,
                    key = EpisodeItemKeyAt({ "episode-${episodeStateKey(it.season, it.episode)}" }, episodeItems),
                    contentType = EpisodeItemContentTypeAt(EpisodeItemContentTypeDefault, episodeItems),
                ) { index ->
                    val itemScope = this
                    // The item scope is captured before this Box because inside the Box `this` is
                    // the BoxScope, while EpisodeItemContent must be invoked with the lazy item
                    // scope. The Box lets the download button overlay the card's top-end corner.
                    Box(Modifier.padding(horizontal = DetailLayoutTokens.HorizontalPadding, vertical = 4.dp)) {
                        EpisodeItemContent(
                            items = episodeItems,
                            progressByEpisode = progressByEpisode,
                            preferredVariant = preferences.variant.apiValue,
                            onVariant = { episode, variant ->
                                onPlayTitle(detail.id, episode.season.toString(), formatEpisodeNumber(episode.episode), variant)
                            },
                        )(itemScope, index)
                        // An episode's links are asked for by its season and number.
                        val episode = episodeItems[index]
                        // Coming-soon titles offer no episode download. Tapping opens the sheet
                        // straight away, and the sheet shows its loading row while the episode's
                        // links are requested.
                        if (!detail.isComingSoon) {
                            MitatoEngagementAction(
                                icon = R.drawable.ic_download,
                                contentDescription = "دانلود قسمت",
                                count = null,
                                active = false,
                                enabled = true,
                                onClick = {
                                    showDownloads = true
                                    viewModel.requestDownloads(episode.season, episode.episode)
                                },
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(6.dp)
                                    .width(58.dp),
                            )
                        }
                    }
                }
                // This item is always present to keep the indexes fixed. It draws only when the
                // collection has titles. "More" appears only for a positive collection id and
                // opens that id with content type "all".
                item(key = "collection") {
                    val collection = detail.collection
                    if (collection != null && collection.items.isNotEmpty()) {
                        Column(Modifier.padding(top = DetailLayoutTokens.SectionGap)) {
                            HexSectionTitle(
                                title = collection.name,
                                showMore = collection.id > 0,
                                onMore = { onOpenTaxonomy(collection.id, collection.name, "all") },
                            )
                            PosterCarousel(
                                items = collection.items,
                                onTitle = onOpenTitle,
                                onInfo = { infoTitleId = it },
                                modifier = Modifier.padding(top = DetailLayoutTokens.SectionContentGap),
                            )
                        }
                    }
                }
                // Lanes without titles are skipped. If every lane is empty, the item is still
                // emitted with an empty Column.
                item(key = "recommendations") {
                    Column {
                        detail.recommendations.lanes.filter { it.items.isNotEmpty() }.forEach { lane ->
                            Column(Modifier.padding(top = DetailLayoutTokens.SectionGap)) {
                                HexSectionTitle(title = lane.label, showMore = false)
                                PosterCarousel(
                                    items = lane.items,
                                    onTitle = onOpenTitle,
                                    onInfo = { infoTitleId = it },
                                    modifier = Modifier.padding(top = DetailLayoutTokens.SectionContentGap),
                                )
                            }
                        }
                    }
                }
                // This item is the anchor at commentsItemIndex. The focus helpers, the reply
                // buttons and the notification scroll all bring it into view to show the composer.
                item(key = "comments") {
                    Column {
                        // Comments load the first time this item shows, and again after a reload
                        // dropped them; a failed load waits for the retry button.
                        val commentsMissing = state.comments == null && state.commentsError == null
                        // The effect restarts when the missing flag flips, for example after a
                        // reload clears the comments. Each run passes the current comments, the
                        // loading flag and the load call to notifyCommentsVisible.
                        LaunchedEffect(commentsMissing) {
                            notifyCommentsVisible(state.comments, state.commentsLoading) { viewModel.loadComments() }
                        }
                        CommentsHeader(
                            detail = detail,
                            averageRating = state.comments?.ratingSummary?.average ?: 0.0,
                        )
                        if (session.loggedIn) {
                            // On submit, a gifId of 0 sends no GIF and a parentId of 0 sends a
                            // top-level comment. The rating is passed as a Double from 0 to 5. The
                            // fields are not cleared here; they reset only when the view model
                            // bumps commentComposerVersion.
                            CommentComposer(
                                text = commentText,
                                onText = { commentText = it },
                                rating = commentRating,
                                onRating = { commentRating = it },
                                spoiler = commentSpoiler,
                                onSpoiler = { commentSpoiler = it },
                                replyToName = replyToName.takeIf { replyToId > 0 },
                                onCancelReply = {
                                    replyToId = 0
                                    replyToName = ""
                                },
                                gif = commentGif,
                                gifAllowed = state.comments?.gifAccess?.allowed == true,
                                onPickGif = {
                                    showGifPicker = true
                                    viewModel.commentGifs.load()
                                },
                                onRemoveGif = { commentGif = null },
                                submitting = state.commentSubmitting,
                                onSubmit = {
                                    viewModel.submitComment(
                                        contentText = commentText,
                                        spoiler = commentSpoiler,
                                        gifId = commentGif?.id ?: 0,
                                        parentId = replyToId,
                                        rating = commentRating.toDouble(),
                                    )
                                },
                                commentFocusRequest = commentFocusRequest,
                                onFocused = remember(scope, listState, commentsItemIndex) {
                                    // The keep-visible action is remembered on the scope, the list
                                    // state and the index, so it is rebuilt only when the comments
                                    // index moves.
                                    KeepCommentComposerVisibleAction(scope, listState, commentsItemIndex)
                                },
                            )
                        } else {
                            // Guests see RetryRow reused as a sign-in prompt, with its button
                            // sending them to the profile screen instead of retrying.
                            RetryRow(message = "برای ثبت دیدگاه وارد حساب شوید", action = "ورود", onRetry = onOpenProfile)
                        }
                        when {
                            // The spinner shows only for the first page. Once comments exist, a
                            // later load keeps them visible. An error is checked before the empty
                            // message, so a failed load never reads as "no comments".
                            state.commentsLoading && state.comments == null -> SmallLoading()
                            state.commentsError != null -> RetryRow(
                                message = state.commentsError.orEmpty(),
                                onRetry = { viewModel.loadComments(force = true) },
                            )
                            state.comments?.items?.isEmpty() == true -> Text(
                                text = "هنوز دیدگاهی ثبت نشده است",
                                modifier = Modifier.padding(horizontal = DetailLayoutTokens.HorizontalPadding, vertical = 16.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
                // Comment rows come directly after the header item, which is what the + 1 in the
                // focus scroll relies on. Comment ids must be unique across loaded pages, because
                // they form the LazyColumn keys.
                items(
                    items = state.comments?.items.orEmpty(),
                    key = { comment -> "comment-${comment.id}" },
                ) { comment ->
                    Column(Modifier.padding(horizontal = DetailLayoutTokens.HorizontalPadding, vertical = 6.dp)) {
                        // When the author is blank, the username is shown instead. Reply sets the
                        // reply target to this top-level comment, bumps the focus counter and
                        // scrolls to the composer. Because replies get a null onReply, a reply's
                        // parentId is always a top-level comment id.
                        CommentBody(
                            commentId = comment.id,
                            userId = comment.userId,
                            author = comment.author.ifBlank { comment.username },
                            avatar = comment.avatar,
                            badges = comment.identityBadges,
                            createdAt = comment.createdAt,
                            content = comment.content,
                            spoiler = comment.spoiler,
                            gif = comment.gif,
                            rating = comment.rating,
                            likes = comment.likes,
                            dislikes = comment.dislikes,
                            viewerVote = comment.viewerVote,
                            voteUpdating = comment.id in state.commentVoteUpdatingIds,
                            highlighted = comment.id == focusedCommentId,
                            compact = false,
                            onUser = onOpenUser,
                            onVote = { vote -> viewModel.voteComment(comment.id, vote) },
                            onReply = {
                                replyToId = comment.id
                                replyToName = comment.author.ifBlank { comment.username }
                                commentFocusRequest.intValue += 1
                                scope.launch { listState.animateScrollToItem(commentsItemIndex) }
                            },
                        )
                        // Replies are drawn inside their parent's item rather than as separate
                        // items, so the position arithmetic counts top-level comments only.
                        comment.replies.forEach { reply ->
                            Box(Modifier.padding(start = 28.dp, top = 8.dp)) {
                                CommentBody(
                                    commentId = reply.id,
                                    userId = reply.userId,
                                    author = reply.author.ifBlank { reply.username },
                                    avatar = reply.avatar,
                                    badges = reply.identityBadges,
                                    createdAt = reply.createdAt,
                                    content = reply.content,
                                    spoiler = reply.spoiler,
                                    gif = reply.gif,
                                    rating = reply.rating,
                                    likes = reply.likes,
                                    dislikes = reply.dislikes,
                                    viewerVote = reply.viewerVote,
                                    voteUpdating = reply.id in state.commentVoteUpdatingIds,
                                    highlighted = reply.id == focusedCommentId,
                                    compact = true,
                                    onUser = onOpenUser,
                                    onVote = { vote -> viewModel.voteComment(reply.id, vote) },
                                    onReply = null,
                                )
                            }
                        }
                    }
                }
                // The trailing item exists only while comments are loaded and the end has not been
                // reached. Its effect is keyed on commentsPage, so it runs once per page. If a
                // load does not advance the page, scrolling away and back recomposes the item and
                // asks again.
                if (state.comments != null && !state.commentsEndReached) {
                    item(key = "comments-more") {
                        // Composed only when scrolled into view, so each new page is asked for
                        // when the end of the loaded comments shows.
                        LaunchedEffect(state.commentsPage) { viewModel.loadMoreComments() }
                        if (state.commentsLoadingMore) SmallLoading()
                    }
                }
            }
        }
        // The back button is drawn after the list inside the same Box, so it floats above the
        // content. It is padded below the status bar.
        TopLeftBackButton(
            onClick = onBack,
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(12.dp),
        )
    }

    // Both overlays need a loaded detail. The dialog gets the title's social links, and dismissing
    // it only clears the flag.
    if (detail != null && showComingSoon) {
        ComingSoonDialog(socialLinks = detail.socialLinks, onDismiss = { showComingSoon = false })
    }
    // Dismissing the sheet closes it and clears the downloads payload, so the next opening shows
    // loading until new links arrive, instead of the previous episode's links.
    if (detail != null && showDownloads) {
        DownloadSheet(
            detail = detail,
            downloads = state.downloads,
            loading = state.downloadsLoading,
            records = downloadRecords,
            onDownload = viewModel::download,
            onPause = viewModel::pauseDownload,
            onResume = viewModel::resumeDownload,
            onCancel = viewModel::cancelDownload,
            onOpenOfflineSubtitleSettings = onOpenOfflineSubtitleSettings,
            onDismiss = {
                showDownloads = false
                viewModel.clearDownloads()
            },
        )
    }
    // Each val is assigned exactly once in the exhaustive when, which Kotlin accepts for definite
    // assignment. Each branch picks the list, flags and error of the open audience.
    audienceSheet?.let { sheet ->
        val users: List<EngagementUserSummary>
        val loading: Boolean
        val loadingMore: Boolean
        val endReached: Boolean
        val error: String?
        when (sheet) {
            AudienceSheet.Likers -> {
                users = state.likers; loading = state.likersLoading; loadingMore = state.likersLoadingMore
                endReached = state.likersEndReached; error = state.likersError
            }
            AudienceSheet.Savers -> {
                users = state.savers; loading = state.saversLoading; loadingMore = state.saversLoadingMore
                endReached = state.saversEndReached; error = state.saversError
            }
            AudienceSheet.Commenters -> {
                users = state.commenters; loading = state.commentersLoading; loadingMore = state.commentersLoadingMore
                endReached = state.commentersEndReached; error = state.commentersError
            }
        }
        // Selecting a user closes the sheet before navigating, so it is not open when the user
        // returns. Retry forces a first-page reload of the same audience.
        AudienceUsersSheet(
            title = sheet.title,
            users = users,
            loading = loading,
            loadingMore = loadingMore,
            endReached = endReached,
            error = error,
            onRetry = {
                when (sheet) {
                    AudienceSheet.Likers -> viewModel.loadLikers(force = true)
                    AudienceSheet.Savers -> viewModel.loadSavers(force = true)
                    AudienceSheet.Commenters -> viewModel.loadCommenters(force = true)
                }
            },
            onLoadMore = {
                when (sheet) {
                    AudienceSheet.Likers -> viewModel.loadMoreLikers()
                    AudienceSheet.Savers -> viewModel.loadMoreSavers()
                    AudienceSheet.Commenters -> viewModel.loadMoreCommenters()
                }
            },
            onUser = { userId ->
                audienceSheet = null
                onOpenUser(userId)
            },
            onDismiss = { audienceSheet = null },
        )
    }
    // The picker is fed by the shared GIF loader state. Selecting a GIF sets it on the composer
    // and closes the picker. selectedId is 0 when none is chosen.
    if (showGifPicker) {
        CommentGifPickerSheet(
            gifs = gifState.items,
            loading = gifState.loading,
            loadingMore = gifState.loadingMore,
            endReached = gifState.endReached,
            error = gifState.error,
            selectedId = commentGif?.id ?: 0,
            onSelect = { gif ->
                commentGif = gif
                showGifPicker = false
            },
            onRetry = { viewModel.commentGifs.load(force = true) },
            onLoadMore = viewModel.commentGifs::loadMore,
            onDismiss = { showGifPicker = false },
        )
    }
    // Always composed; it shows only while a poster's info button has set a title.
    TitleInfoSheet(
        titleId = infoTitleId,
        onDismiss = { infoTitleId = null },
    )
}

/**
 * The hero has a fixed height. The image, the gradient and the bottom-aligned column are stacked
 * in one Box, in that drawing order.
 */
@Composable
private fun DetailHero(
    detail: TitleDetail,
    favoriteUpdating: Boolean,
    notificationUpdating: Boolean,
    onPlay: () -> Unit,
    onTrailer: () -> Unit,
    onFavorite: () -> Unit,
    onNotifications: () -> Unit,
    onDownload: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(DetailHeroTokens.Height),
    ) {
        // An empty backdrop falls back to the poster. ContentScale.Crop fills the hero and trims
        // overflow instead of leaving bars.
        AsyncImage(
            model = detail.backdrop.ifBlank { detail.poster },
            contentDescription = detail.titleFa.ifBlank { detail.titleEn },
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The gradient darkens the lower half so the title and actions stay readable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f), MaterialTheme.colorScheme.background),
                    ),
                ),
        )
        // The content is anchored to the bottom so it sits over the darkest part of the gradient.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(
                    start = DetailHeroTokens.HorizontalPadding,
                    end = DetailHeroTokens.HorizontalPadding,
                    bottom = DetailHeroTokens.BottomPadding,
                ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The Persian title is preferred, with the English title as a fallback. Long titles
            // stop at two lines with an ellipsis.
            Text(
                text = detail.titleFa.ifBlank { detail.titleEn },
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The English line shows only when both titles exist. Otherwise the heading already
            // shows the English title, and this line would repeat it.
            if (detail.titleEn.isNotBlank() && detail.titleFa.isNotBlank()) {
                Text(text = detail.titleEn, color = Color.White.copy(alpha = 0.72f), fontSize = 12.sp, maxLines = 1)
            }
            // Blank parts are dropped before joining. For example, year "2020" and quality "HD"
            // with an empty runtime and age rating give "2020 • HD".
            val meta = listOf(detail.year, detail.runtime, detail.quality, detail.ageRating).filter { it.isNotBlank() }
            if (meta.isNotEmpty()) {
                Text(text = meta.joinToString(" • "), color = Color.White.copy(alpha = 0.72f), fontSize = 11.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The MitaTo score shows only once someone has voted.
                if (detail.interaction.total > 0) {
                    // percent is shown as given, with "%" appended.
                    HeroScoreBadge(iconAsset = DETAIL_HEX_BADGE_ASSET, value = "${detail.interaction.percent}%")
                }
                // The IMDb badge is hidden for a null or zero score. The Double prints as is, so 8
                // shows as "8.0".
                detail.imdb?.takeIf { it > 0.0 }?.let { imdb ->
                    HeroScoreBadge(iconAsset = DETAIL_IMDB_BADGE_ASSET, value = imdb.toString())
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(DetailHeroTokens.ActionGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A corner radius of half the height turns the button into a pill. A coming-soon
                // title still gets this button, labelled differently, and its tap opens the dialog
                // through onPlay.
                Surface(
                    modifier = Modifier
                        .width(DetailHeroTokens.PrimaryPlayWidth)
                        .height(DetailHeroTokens.ActionHeight)
                        .clickable(onClick = onPlay),
                    shape = RoundedCornerShape(DetailHeroTokens.ActionHeight / 2),
                    color = MaterialTheme.colorScheme.primary,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = if (detail.isComingSoon) "به‌زودی" else "پخش",
                            color = Color.Black,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // The trailer button shows only when the detail reports an available trailer.
                // Tapping it plays the title with the "trailer" variant.
                if (detail.trailer.available) {
                    Surface(
                        modifier = Modifier
                            .width(DetailHeroTokens.SecondaryActionWidth)
                            .height(DetailHeroTokens.SecondaryActionHeight)
                            .clickable(onClick = onTrailer),
                        shape = RoundedCornerShape(DetailHeroTokens.SecondaryActionHeight / 2),
                        color = Color.White.copy(alpha = 0.14f),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(text = "تریلر", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // Save and notifications are each disabled while their own update is in flight, so
                // a second tap cannot race the first.
                MitatoEngagementAction(
                    icon = R.drawable.ic_profile_tab_saved,
                    contentDescription = "ذخیره",
                    count = null,
                    active = detail.viewer.favorite,
                    enabled = !favoriteUpdating,
                    onClick = onFavorite,
                    modifier = Modifier.size(DetailHeroTokens.RoundActionSize),
                    compact = false,
                )
                MitatoEngagementAction(
                    icon = R.drawable.ic_bell_lucide,
                    contentDescription = "اعلان‌ها",
                    count = null,
                    active = detail.viewer.notifications,
                    enabled = !notificationUpdating,
                    onClick = onNotifications,
                    modifier = Modifier.size(DetailHeroTokens.RoundActionSize),
                    compact = false,
                )
                // A series is downloaded episode by episode, from its episode cards.
                if (!detail.isComingSoon && detail.type != "series") {
                    // This button shows only for a movie that is not coming soon. It opens the
                    // sheet and requests the title's links without a season or episode.
                    MitatoEngagementAction(
                        icon = R.drawable.ic_download,
                        contentDescription = "دانلود",
                        count = null,
                        active = false,
                        enabled = true,
                        onClick = onDownload,
                        modifier = Modifier.size(DetailHeroTokens.RoundActionSize),
                        compact = false,
                    )
                }
                // The copy-link button is shown only when the title has a URL.
                if (detail.url.isNotBlank()) CopyLinkButton(detail.url)
            }
        }
    }
}

/**
 * The info section is one padded column with fixed spacing: votes, audience chips, notice,
 * synopsis, facts and genres, in that order.
 */
@Composable
private fun DetailInfo(
    detail: TitleDetail,
    voteUpdating: Boolean,
    onVote: (Int) -> Unit,
    onComments: () -> Unit,
    onAudience: (AudienceSheet) -> Unit,
    onGenre: (TermRef) -> Unit,
) {
    // interaction carries both the counts on the vote buttons and the user counts on the audience
    // chips.
    val interaction = detail.interaction
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DetailLayoutTokens.HorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(DetailLayoutTokens.SectionContentGap),
    ) {
        // The title vote is an Int: 1 for like and -1 for dislike, compared against viewer.vote to
        // mark the active button. Comment votes, by contrast, are the strings "like" and
        // "dislike".
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Both votes wait for the one in flight; repeating one's own vote clears it.
            MitatoEngagementAction(
                icon = R.drawable.ic_thumbs_up,
                contentDescription = "لایک",
                count = interaction.likes,
                active = detail.viewer.vote == 1,
                enabled = !voteUpdating,
                onClick = { onVote(1) },
                modifier = Modifier.width(58.dp),
            )
            MitatoEngagementAction(
                icon = R.drawable.ic_thumbs_down,
                contentDescription = "دیسلایک",
                count = interaction.dislikes,
                active = detail.viewer.vote == -1,
                enabled = !voteUpdating,
                onClick = { onVote(-1) },
                modifier = Modifier.width(58.dp),
            )
            // The comment count comes from the title's interaction totals, not from the loaded
            // comments. Tapping it runs the remembered focus action.
            MitatoEngagementAction(
                icon = R.drawable.ic_account_comment,
                contentDescription = "دیدگاه‌ها",
                count = interaction.comments,
                active = false,
                enabled = true,
                onClick = onComments,
                modifier = Modifier.width(58.dp),
            )
        }
        // The chip text joins the sheet title and the user count. Tapping a chip opens that sheet
        // and starts its load.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AudienceChip("${AudienceSheet.Likers.title} ${interaction.likeUserCount}") { onAudience(AudienceSheet.Likers) }
            AudienceChip("${AudienceSheet.Savers.title} ${interaction.favoriteUserCount}") { onAudience(AudienceSheet.Savers) }
            AudienceChip("${AudienceSheet.Commenters.title} ${interaction.commentUserCount}") { onAudience(AudienceSheet.Commenters) }
        }
        // The notice and the synopsis each show only when non-blank.
        if (detail.notice.isNotBlank()) {
            Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                Text(text = detail.notice, modifier = Modifier.padding(10.dp), fontSize = 11.sp, lineHeight = 18.sp)
            }
        }
        if (detail.synopsis.isNotBlank()) {
            Text(
                text = detail.synopsis,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.86f),
                fontSize = 11.5.sp,
                lineHeight = 20.sp,
            )
        }
        // The country comes from the country terms, joined with the Persian comma, and falls back
        // to countryText when that join is blank. Every fact with a blank value is dropped, so an
        // empty language line never shows.
        val facts = listOf(
            "کشور" to detail.countries.joinToString("، ") { it.name }.ifBlank { detail.countryText },
            "زبان" to detail.language,
            "نویسنده" to detail.writers,
            "تهیه‌کننده" to detail.producer,
        ).filter { it.second.isNotBlank() }
        facts.forEach { (label, value) ->
            Text(text = "$label: $value", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
        }
        if (detail.genres.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Genres are made distinct by id because the id forms each chip's key.
                items(items = detail.genres.distinctBy { it.id }, key = { genre -> "genre-${genre.id}" }) { genre ->
                    Surface(
                        modifier = Modifier.clickable { onGenre(genre) },
                        shape = RoundedCornerShape(9.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Text(text = genre.name, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

/**
 * A small clickable label used by the three audience chips.
 */
@Composable
private fun AudienceChip(text: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(9.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(text = text, modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp), fontSize = 9.5.sp)
    }
}

/**
 * The heading carries its own horizontal padding, so callers place it without extra padding.
 */
@Composable
private fun DetailSectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = DetailLayoutTokens.HorizontalPadding, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 13.sp,
        fontWeight = FontWeight.Black,
    )
}

/**
 * A small centered spinner used in the list, the season block, the comment thread and the sheets.
 */
@Composable
private fun SmallLoading() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
    }
}

/**
 * RetryRow is also reused as the sign-in prompt and as the reply banner, with "ورود" and "لغو" as
 * the action label in place of the default.
 */
@Composable
private fun RetryRow(message: String, onRetry: () -> Unit, action: String = "تلاش دوباره") {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DetailLayoutTokens.HorizontalPadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.5.sp,
        )
        TextButton(onClick = onRetry) { Text(text = action, fontSize = 10.5.sp) }
    }
}

/** Label inside a season chip. */
@Composable
internal fun SeasonChipContent(season: Int, selected: Boolean) {
    // Only the label's color and weight change with selection; the chip background around it is
    // drawn by the caller.
    Text(
        text = "فصل $season",
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Color.Black else MaterialTheme.colorScheme.onSurface,
        fontSize = 11.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}

/** Variant names as the server sends them, trimmed, lower-cased, without blanks or repeats. */
internal fun normalizedPlaybackVariants(variants: List<String>): List<String> =
    variants.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct()

/**
 * Key of the episode progress map: the season and the formatted episode number, as the player's
 * episodeKey builds it.
 */
internal fun episodeStateKey(season: Int, episode: Double): String =
    "$season:${formatEpisodeNumber(episode)}"

/** Completed counts as watched; otherwise the position, else the server's percent. */
private fun cloudProgressFraction(value: CloudProgress?): Float = when {
    // Progress is chosen in this order: completed gives 1, then position over duration, then the
    // percent. For example, 30 000 ms of 120 000 ms gives 0.25, and with no duration a percent of
    // 150 is clamped to 1.
    value == null -> 0f
    value.completed -> 1f
    value.durationMs > 0L -> (value.positionMs.toFloat() / value.durationMs.toFloat()).coerceIn(0f, 1f)
    else -> (value.percent.toFloat() / 100f).coerceIn(0f, 1f)
}

/**
 * Any variant other than dub, sub or original, including "auto", gets the generic play label.
 */
private fun playbackVariantLabel(variant: String): String = when (variant) {
    "dub" -> "دوبله"
    "sub" -> "زیرنویس"
    "original" -> "زبان اصلی"
    else -> "پخش"
}

/** Episode card: artwork, number and title, story, watched progress and one play button per variant. */
@Composable
internal fun EpisodeCardContent(
    progress: Float,
    episode: EpisodeItem,
    variants: List<String>,
    preferredVariant: String,
    onVariant: (EpisodeItem, String) -> Unit,
) {
    // The preferred dub or sub button comes first.
    val ordered = remember(variants, preferredVariant) {
        // The sort is remembered and reruns only when the variants or the preference change.
        // sortedWith is stable, so the other variants keep the server's order.
        variants.sortedWith(PreferredVariantComparator<String>(preferredVariant) { it })
    }
    Row(
        modifier = Modifier.padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The artwork is fixed at 118 by 72 dp and clipped to rounded corners. The text column
        // takes the remaining width.
        EpisodeArtwork(
            image = episode.image,
            episode = episode.episode,
            title = episode.title,
            modifier = Modifier
                .width(118.dp)
                .height(72.dp)
                .clip(RoundedCornerShape(8.dp)),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // The heading is the episode number, then the title. A blank title is dropped, so only
            // the number shows.
            Text(
                text = listOf("قسمت ${formatEpisodeNumber(episode.episode)}", episode.title)
                    .filter { it.isNotBlank() }
                    .joinToString(" • "),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (episode.story.isNotBlank()) {
                Text(
                    text = episode.story,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 9.5.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The progress bar appears only above 0, which matches the progress map skipping zero
            // cloud entries.
            if (progress > 0f) HexProgressBar(progress = progress, modifier = Modifier.fillMaxWidth(), height = 3.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One button per ordered variant. The variant equal to the preference is filled
                // with the primary color, and every tap passes this episode and its variant to
                // onVariant.
                ordered.forEach { variant ->
                    Surface(
                        modifier = Modifier.clickable { onVariant(episode, variant) },
                        shape = RoundedCornerShape(8.dp),
                        color = if (variant == preferredVariant) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.1f),
                    ) {
                        Text(
                            text = playbackVariantLabel(variant),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            color = if (variant == preferredVariant) Color.Black else Color.White,
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Scrolls to the comments and asks the composer for focus; a guest is sent to sign in instead,
 * since only a signed-in user can write.
 */
internal fun focusComments(
    scope: CoroutineScope,
    listState: LazyListState,
    commentsItemIndex: Int,
    authenticated: Boolean,
    onRequireLogin: () -> Unit,
    commentFocusRequest: MutableIntState,
) {
    // Guests return here, before any scroll or focus request, so signing in is the only effect.
    if (!authenticated) {
        onRequireLogin()
        return
    }
    // launch does not suspend the caller, so the counter is bumped in the same frame as the scroll
    // starts. The composer's effect then requests focus once its item is composed.
    scope.launch { listState.animateScrollToItem(commentsItemIndex) }
    commentFocusRequest.intValue += 1
}

/** Brings the comments item, with its composer, back into view when the keyboard opens over it. */
internal fun keepCommentComposerVisible(
    scope: CoroutineScope,
    listState: LazyListState,
    index: Int,
) {
    // The composer calls this on every focus gain, so each focus starts a new animated scroll to
    // the comments item.
    scope.launch { listState.animateScrollToItem(index) }
}

@Composable
private fun CommentsHeader(detail: TitleDetail, averageRating: Double) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = DetailLayoutTokens.SectionGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count in the heading is the title's total comment count, not the size of the loaded
        // pages.
        DetailSectionTitle("دیدگاه‌ها (${detail.interaction.comments})")
        if (averageRating > 0.0) {
            // Locale.US keeps ASCII digits and a dot separator regardless of the device locale.
            // One decimal place is shown, so 4.25 becomes "4.3".
            Text(
                text = "امتیاز کاربران: ${"%.1f".format(Locale.US, averageRating)} از ۵",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
            )
        }
    }
}

@Composable
private fun CommentComposer(
    text: String,
    onText: (String) -> Unit,
    rating: Float,
    onRating: (Float) -> Unit,
    spoiler: Boolean,
    onSpoiler: (Boolean) -> Unit,
    replyToName: String?,
    onCancelReply: () -> Unit,
    gif: CommentGif?,
    gifAllowed: Boolean,
    onPickGif: () -> Unit,
    onRemoveGif: () -> Unit,
    submitting: Boolean,
    onSubmit: () -> Unit,
    commentFocusRequest: MutableIntState,
    onFocused: () -> Unit,
) {
    // A single FocusRequester is kept for the composer's lifetime and attached to the text field
    // below.
    val focusRequester = remember { FocusRequester() }
    // Each request from the comment action or a reply button focuses the text field.
    LaunchedEffect(commentFocusRequest.intValue) {
        // A value of 0 is the starting value, so the first composition does not take focus.
        // runCatching absorbs the exception requestFocus throws when the requester is not yet
        // attached to a node.
        if (commentFocusRequest.intValue > 0) runCatching { focusRequester.requestFocus() }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DetailLayoutTokens.HorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The reply banner shows only when the caller passes a name, which it does only for a
        // positive reply id. Its action clears both the id and the name.
        if (replyToName != null) {
            RetryRow(message = "پاسخ به $replyToName", action = "لغو", onRetry = onCancelReply)
        }
        // onFocusChanged fires on every focus change, but onFocused is called only on gaining
        // focus, to keep the composer above the keyboard.
        OutlinedTextField(
            value = text,
            onValueChange = onText,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onFocusChanged { if (it.isFocused) onFocused() },
            placeholder = { Text(text = "دیدگاه خود را بنویسید", fontSize = 11.sp) },
            minLines = 2,
        )
        // A rating of 0.5 to 5 is required; 0 means not rated yet.
        Text(
            text = if (rating > 0f) "امتیاز شما: $rating" else "امتیاز خود را انتخاب کنید",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
        )
        // Nine steps between 0 and 5 give 11 positions spaced 0.5 apart: 0, 0.5, and so on up to
        // 5. The label above shows the raw Float, for example "4.5".
        Slider(value = rating, onValueChange = onRating, valueRange = 0f..5f, steps = 9)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = spoiler, onCheckedChange = onSpoiler)
            Text(text = "اسپویل دارد", fontSize = 10.5.sp, modifier = Modifier.weight(1f))
            // Remove is offered whenever a GIF is attached, even if access has since been revoked.
            // Pick is offered only when the comments payload grants access.
            if (gif != null) {
                TextButton(onClick = onRemoveGif) { Text(text = "حذف GIF", fontSize = 10.5.sp) }
            } else if (gifAllowed) {
                TextButton(onClick = onPickGif) { Text(text = "GIF", fontSize = 10.5.sp) }
            }
            // The only guard here is the in-flight flag. Text, rating and GIF are sent as they
            // are, for the view model to check.
            TextButton(onClick = onSubmit, enabled = !submitting) {
                Text(text = if (submitting) "در حال ارسال…" else "ارسال", fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
            }
        }
        if (gif != null) {
            // The preview reuses the comment content block with id 0, empty text and no spoiler,
            // so it shows just the GIF.
            CommentContentBlock(commentId = 0, content = "", spoiler = false, gif = gif, compact = true)
        }
    }
}

@Composable
private fun CommentBody(
    commentId: Int,
    userId: Int,
    author: String,
    avatar: String,
    badges: List<IdentityBadge>,
    createdAt: String,
    content: String,
    spoiler: Boolean,
    gif: CommentGif?,
    rating: Double,
    likes: Int,
    dislikes: Int,
    viewerVote: String,
    voteUpdating: Boolean,
    highlighted: Boolean,
    compact: Boolean,
    onUser: (Int) -> Unit,
    onVote: (Int) -> Unit,
    onReply: (() -> Unit)?,
) {
    // A focused comment is tinted with 12% of the primary color. Other comments have a transparent
    // background.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = if (highlighted) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent,
    ) {
        Row(
            modifier = Modifier.padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The avatar and the name open the user's profile only for a positive user id. An id
            // of 0 leaves both unclickable.
            MitatoAvatarImage(
                url = avatar,
                contentDescription = author,
                modifier = Modifier
                    .size(if (compact) 28.dp else 34.dp)
                    .clip(CircleShape)
                    .clickable(enabled = userId > 0) { onUser(userId) },
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    UserNameWithBadges(
                        name = author.ifBlank { "کاربر" },
                        badges = badges,
                        modifier = Modifier
                            .weight(1f)
                            .clickable(enabled = userId > 0) { onUser(userId) },
                        fontSize = if (compact) 10.sp else 11.sp,
                    )
                    // The star rating shows only when the author gave a positive rating.
                    if (rating > 0.0) Text(text = "★ $rating", fontSize = 9.5.sp, color = MaterialTheme.colorScheme.primary)
                }
                CommentContentBlock(commentId = commentId, content = content, spoiler = spoiler, gif = gif, compact = compact)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Comment votes are compared as the strings "like" and "dislike", but are sent
                    // as 1 and -1. Both buttons are disabled while this comment's vote is in
                    // flight.
                    MitatoEngagementAction(
                        icon = R.drawable.ic_thumbs_up,
                        contentDescription = "لایک",
                        count = likes,
                        active = viewerVote == "like",
                        enabled = !voteUpdating,
                        onClick = { onVote(1) },
                        modifier = Modifier.width(58.dp),
                    )
                    MitatoEngagementAction(
                        icon = R.drawable.ic_thumbs_down,
                        contentDescription = "دیسلایک",
                        count = dislikes,
                        active = viewerVote == "dislike",
                        enabled = !voteUpdating,
                        onClick = { onVote(-1) },
                        modifier = Modifier.width(58.dp),
                    )
                    // The reply button shows only when a reply action is given. Replies are passed
                    // null, so the thread stays one level deep.
                    if (onReply != null) {
                        MitatoEngagementAction(
                            icon = R.drawable.ic_comment_reply,
                            contentDescription = "پاسخ",
                            count = null,
                            active = false,
                            enabled = true,
                            onClick = onReply,
                            modifier = Modifier.width(58.dp),
                        )
                    }
                    // The relative time is formatted from the raw createdAt string by
                    // relativeCommentTime.
                    Text(
                        text = relativeCommentTime(createdAt),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 9.sp,
                    )
                }
            }
        }
    }
}

/** One user row in the likers, savers or commenters sheet. */
@Composable
internal fun AudienceSheetRow(user: EngagementUserSummary, onClick: () -> Unit) {
    // The whole row is clickable. The padding is applied after clickable, so the touch ripple
    // covers the padded area too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MitatoAvatarImage(
            url = user.avatar,
            contentDescription = user.name,
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape),
        )
        Column(Modifier.weight(1f)) {
            // The name falls back to the username, then to the generic "کاربر". A user with only a
            // username therefore shows it twice, once as the name and once in the line below.
            UserNameWithBadges(
                name = user.name.ifBlank { user.username }.ifBlank { "کاربر" },
                badges = user.identityBadges,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 12.sp,
            )
            if (user.username.isNotBlank()) {
                Text(text = user.username, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.5.sp)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AudienceUsersSheet(
    title: String,
    users: List<EngagementUserSummary>,
    loading: Boolean,
    loadingMore: Boolean,
    endReached: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onUser: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet fully at once. Its content is capped at 70% of the
    // height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.7f),
        ) {
            DetailSectionTitle(title)
            // Loading and error take over only while the list is empty. Once users exist, the list
            // stays on screen during later loads and after later errors.
            when {
                loading && users.isEmpty() -> SmallLoading()
                error != null && users.isEmpty() -> RetryRow(message = error, onRetry = onRetry)
                users.isEmpty() -> Text(
                    text = "کاربری برای نمایش وجود ندارد",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
                else -> LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // The key function receives items as Any and casts them back to
                    // EngagementUserSummary, keying each row on the user's id. Ids must therefore
                    // be unique across pages.
                    items(
                        count = users.size,
                        key = AudienceItemsKeyFunction({ user -> (user as EngagementUserSummary).id }, users),
                        contentType = AudienceItemsContentTypeFunction(AudienceItemsNullContentType, users),
                    ) { index ->
                        AudienceItemContent(users, index, onUser)
                    }
                    // The trailing item exists only before the end is reached. Its effect is keyed
                    // on the list size, so each page that adds users allows one more request.
                    if (!endReached) {
                        item(key = "audience-more") {
                            // Shown at the end of the list, so the next page is asked for when the
                            // last user scrolls into view.
                            LaunchedEffect(users.size) { audienceLoadMoreIfIdle(loadingMore, onLoadMore) }
                            if (loadingMore) SmallLoading()
                        }
                    }
                }
            }
        }
    }
}

/** Compares quality labels loosely: "720p", "720P" and "720 p" are one quality. */
internal fun String.normalizeQuality(): String =
    lowercase().filter { it.isLetterOrDigit() }

/**
 * One group per variant of each item, or one for the item's own sources when it lists no
 * variants. Labels carry the variant name, from which the download is later told dub or sub.
 */
private fun downloadGroups(payload: DownloadsPayload?): List<DownloadGroup> =
    payload?.items.orEmpty().flatMap { item ->
        val title = item.title.takeIf { (payload?.items?.size ?: 0) > 1 }.orEmpty()
        // A group is made per variant when an item lists variants; otherwise the item's own
        // sources form one group. The item title is prefixed only when the payload has more than
        // one item. For example, two episodes with dub and sub make four groups, such as "E1 •
        // Dub". Groups without sources are dropped.
        if (item.variants.isNotEmpty()) {
            item.variants.map { variant ->
                DownloadGroup(
                    label = listOf(title, variant.label).filter { it.isNotBlank() }.joinToString(" • "),
                    variant = variant.id,
                    sources = variant.sources,
                )
            }
        } else {
            listOf(
                DownloadGroup(
                    label = listOf(title, item.label).filter { it.isNotBlank() }.joinToString(" • "),
                    variant = item.variant,
                    sources = item.sources,
                ),
            )
        }
    }.filter { it.sources.isNotEmpty() }

/** Finds the item a source belongs to, by its id and by its URL. */
private fun downloadSourceOwners(payload: DownloadsPayload?): Map<String, DownloadItem> = buildMap {
    // The first item to claim a key keeps it. Ids are keyed only when non-blank, while every URL
    // is keyed, a blank one included. A source seen in two items therefore maps to the earlier
    // item under both its keys.
    payload?.items.orEmpty().forEach { item ->
        (item.sources + item.variants.flatMap { it.sources }).forEach { source ->
            if (source.id.isNotBlank() && !containsKey("id:${source.id}")) put("id:${source.id}", item)
            if (!containsKey("url:${source.url}")) put("url:${source.url}", item)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DownloadSheet(
    detail: TitleDetail,
    downloads: DownloadsPayload?,
    loading: Boolean,
    records: List<DownloadRecord>,
    onDownload: (MediaSource, String) -> Unit,
    onPause: (String) -> Unit,
    onResume: (String) -> Unit,
    onCancel: (String) -> Unit,
    onOpenOfflineSubtitleSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Both derived views are recomputed only when the downloads payload changes. firstItem is null
    // while nothing is loaded.
    val groups = remember(downloads) { downloadGroups(downloads) }
    val sourceOwners = remember(downloads) { downloadSourceOwners(downloads) }
    val firstItem = downloads?.items?.firstOrNull()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.8f),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // The header row is always first. Its button opens the offline subtitle settings
            // without closing the sheet.
            item(key = "download-header") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { DetailSectionTitle("دانلود") }
                    TextButton(onClick = onOpenOfflineSubtitleSettings) {
                        Text(text = "تنظیمات دانلود و زیرنویس", fontSize = 10.sp)
                    }
                }
            }
            when {
                // Loading takes precedence over the empty message. Groups still render below the
                // loading row if a payload is present.
                loading -> item(key = "download-loading") { SmallLoading() }
                groups.isEmpty() -> item(key = "download-empty") {
                    Text(
                        text = "لینک دانلودی برای این مورد ثبت نشده است",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                }
            }
            // Group headers are keyed by group index. Source keys include the group index too, so
            // the same source appearing in two groups keeps distinct keys.
            groups.forEachIndexed { groupIndex, group ->
                item(key = "download-group-$groupIndex") {
                    Text(
                        text = group.label.ifBlank { "نسخه اصلی" },
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                items(
                    count = group.sources.size,
                    key = DownloadItemsKeyFunction(
                        { source -> "download-$groupIndex-${(source as MediaSource).id}-${source.url}" },
                        group.sources,
                    ),
                    contentType = DownloadItemsContentTypeFunction(DownloadItemsNullContentType, group.sources),
                ) { index ->
                    DownloadSheetItemContent(
                        items = group.sources,
                        sourceOwners = sourceOwners,
                        firstItem = firstItem,
                        records = records,
                        onDownload = onDownload,
                        group = group,
                        onPause = onPause,
                        onResume = onResume,
                        onCancel = onCancel,
                        titleId = detail.id,
                    )(this, index)
                }
            }
            // The download advert, when the detail has one, is the last item, after every group.
            detail.ads.singleAfterDownload?.let { ad ->
                item(key = "download-ad") {
                    AdvertisementBanner(ad = ad, modifier = Modifier.padding(16.dp))
                }
            }
        }
    }
}

/** One quality in the download sheet: a download button, or the state of its download. */
@Composable
internal fun DownloadSourceRow(
    source: MediaSource,
    record: DownloadRecord?,
    onDownload: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A blank quality falls back to the height, so 1080 shows "1080p". With no height either,
        // the unknown-quality text is shown.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = source.quality.ifBlank { if (source.height > 0) "${source.height}p" else "کیفیت نامشخص" },
                modifier = Modifier.weight(1f),
                fontSize = 11.sp,
            )
            // No record offers download, and a failed record offers retry through resume. Paused
            // offers resume, and completed shows plain text. Every other status offers pause.
            when (record?.status) {
                null, DownloadStatus.FAILED -> TextButton(onClick = if (record == null) onDownload else onResume) {
                    Text(text = if (record == null) "دانلود" else "تلاش دوباره", fontSize = 10.5.sp)
                }
                DownloadStatus.PAUSED -> TextButton(onClick = onResume) { Text(text = "ادامه", fontSize = 10.5.sp) }
                DownloadStatus.COMPLETED -> Text(text = "دانلود شد", color = MaterialTheme.colorScheme.primary, fontSize = 10.5.sp)
                else -> TextButton(onClick = onPause) { Text(text = "توقف", fontSize = 10.5.sp) }
            }
            // Cancel is offered for any record that is not completed, failed and paused records
            // included.
            if (record != null && record.status != DownloadStatus.COMPLETED) {
                TextButton(onClick = onCancel) { Text(text = "لغو", fontSize = 10.5.sp) }
            }
        }
        // Progress and transfer details appear only once a record exists for this source.
        if (record != null) {
            HexProgressBar(progress = record.progressFraction, modifier = Modifier.fillMaxWidth(), height = 3.dp)
            DownloadTransferSummary(record = record)
        }
    }
}
