/*
 * Shows the player page for the state that PlayerViewModel publishes: it hands browser-only
 * players to the browser, plays the rest in an ExoPlayer, and otherwise shows loading, an error or
 * a coming-soon notice. PlayerContent owns the ExoPlayer and one chosen MediaSource. When a source
 * fails, the next one is picked through a growing set of failed ids. Its listener and a one-second
 * loop copy the player's live values into a RuntimePlayerState that the overlays read, and
 * progress is saved through viewModel.saveProgress. PlayerMenu and EpisodePanel only raise
 * callbacks, which change the player or the view model. trackMenu turns the player's Tracks into
 * the menu's options.
 */
package com.mitato.android.feature.player

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.mitato.android.core.format.formatEpisodeNumber
import com.mitato.android.core.model.EpisodeItem
import com.mitato.android.core.model.MediaSource
import com.mitato.android.core.network.BrowserPage
import com.mitato.android.core.network.httpStatusCode
import com.mitato.android.core.network.mediaSourceFactory
import com.mitato.android.core.network.playbackFailureMessage
import com.mitato.android.ui.components.ComingSoonDialog
import com.mitato.android.ui.components.EpisodeArtwork
import com.mitato.android.ui.components.ErrorState
import com.mitato.android.ui.components.FullPageLoading
import com.mitato.android.ui.components.HexProgressBar
import com.mitato.android.ui.components.MitatoBackButton
import com.mitato.android.ui.theme.HexYellow
import kotlinx.coroutines.delay

/**
 * The player page: route player/{titleId}?season&episode&variant, read by [PlayerViewModel].
 */
@Composable
fun PlayerScreen(
    onBack: () -> Unit,
    viewModel: PlayerViewModel = viewModel(),
) {
    // Collected with the lifecycle, so updates stop while the screen is not at least started, and
    // each new state recomposes the page.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val player = state.player
    val detail = state.detail
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The order of the branches decides the priority: a browser hand-off first, then any
        // playable payload, and only then loading, error or the coming-soon detail. So a payload
        // is shown even while loading is still true.
        when {
            // Keyed on the browser url, so the browser opens once per url and not on every
            // recomposition; onBack then leaves the page.
            player != null && player.opensInBrowser -> LaunchedEffect(player.browserUrl) {
                // Browser-only players are handed to the browser; the page itself has nothing to play.
                BrowserPage.open(context, player.browserUrl)
                onBack()
            }
            player != null -> PlayerContent(state, viewModel, onBack)
            state.loading -> FullPageLoading(Modifier.fillMaxSize())
            // The branch has already ruled out null, and orEmpty only satisfies the nullable type.
            state.errorMessage != null -> ErrorState(state.errorMessage.orEmpty(), viewModel::retry, Modifier.fillMaxSize())
            detail != null -> {
                // A title that is not released yet: its name and the coming-soon notice.
                Text(
                    detail.titleFa.ifBlank { detail.titleEn },
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.Center),
                )
                ComingSoonDialog(socialLinks = detail.socialLinks, onDismiss = onBack)
            }
        }
        // Drawn after the when block, so the back button sits above whichever branch is showing,
        // the player included.
        MitatoBackButton(onClick = onBack, modifier = Modifier.align(Alignment.TopStart).padding(12.dp))
    }
}

@Composable
private fun PlayerContent(state: PlayerUiState, viewModel: PlayerViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val preferences = viewModel.preferences
    // Returns with nothing drawn if the payload has gone, so the code below can treat it as
    // non-null.
    val payload = state.player ?: return
    // Merges primary and fallback sources and drops blank urls and browser actions. If none are
    // left, one source with id "url" is made from payload.url, so there is always something to
    // play. It is rebuilt only when the payload changes.
    val sources = remember(payload) {
        (payload.sources + payload.fallbackSources).filter { it.url.isNotBlank() && !it.isBrowserAction() }
            .ifEmpty { listOf(MediaSource(id = "url", url = payload.url)) }
    }
    // Keyed on mediaKey and variant, so a new episode or variant resets the chosen source, the
    // failed ids and the failure message, while the same media keeps them across recompositions.
    var source by remember(state.mediaKey, state.variant) {
        mutableStateOf(initialPlaybackSource(payload, sources, preferences.quality))
    }
    var failedIds by remember(state.mediaKey, state.variant) { mutableStateOf(emptySet<String>()) }
    var failure by remember(state.mediaKey, state.variant) { mutableStateOf<String?>(null) }
    // These overlay and display settings have no keys, so they stay the same when the episode or
    // variant changes.
    var panel by remember { mutableStateOf<PlayerPanel?>(null) }
    var showEpisodes by remember { mutableStateOf(false) }
    var aspect by remember { mutableStateOf(PlayerAspectMode.FIT) }
    var hud by remember { mutableStateOf(GestureHud.NONE) }
    // This fixed starting value stands until the first listener callback or one-second tick
    // replaces it with a snapshot.
    var runtime by remember {
        mutableStateOf(RuntimePlayerState(false, true, false, false, 0L, 0L, 0L, 1f, false, TrackMenu(), "", true))
    }
    // Built once for this composable and released only in the DisposableEffect below. Every effect
    // keyed on exoPlayer therefore runs once.
    val exoPlayer = remember {
        ExoPlayer.Builder(context).setMediaSourceFactory(mediaSourceFactory(context)).build()
    }
    // The listener and the effects are created once, so they read state and source through these
    // holders to see the latest values rather than those from the first composition.
    val currentState by rememberUpdatedState(state)
    val currentSource by rememberUpdatedState(source)

    // Reads the live player. hasRenderedFirstFrame and qualityAuto are carried over from runtime
    // because the player itself does not report them. Duration is clamped because ExoPlayer
    // reports a negative unset time while the length is unknown.
    fun snapshot() = RuntimePlayerState(
        isPlaying = exoPlayer.isPlaying,
        buffering = exoPlayer.playbackState == Player.STATE_BUFFERING,
        ended = exoPlayer.playbackState == Player.STATE_ENDED,
        hasRenderedFirstFrame = runtime.hasRenderedFirstFrame,
        positionMs = exoPlayer.currentPosition,
        durationMs = exoPlayer.duration.coerceAtLeast(0L),
        bufferedPositionMs = exoPlayer.bufferedPosition,
        playbackSpeed = exoPlayer.playbackParameters.speed,
        loopEnabled = exoPlayer.repeatMode == Player.REPEAT_MODE_ONE,
        trackMenu = trackMenu(exoPlayer.currentTracks),
        selectedSourceId = currentSource?.id.orEmpty(),
        qualityAuto = runtime.qualityAuto,
    )

    // Skips saving until the duration is known and positive, so no progress is stored for media
    // whose length is not yet loaded.
    fun save(flush: Boolean) {
        val duration = exoPlayer.duration
        if (duration > 0L) viewModel.saveProgress(currentState.mediaKey, exoPlayer.currentPosition, duration, flush)
    }

    DisposableEffect(exoPlayer) {
        val listener = object : Player.Listener {
            // Every state change refreshes runtime. On the ended state, progress is flushed and
            // the next episode is the first in list order whose number is higher: for episodes 1,
            // 2, 3, 4 with 2 playing, that is 3.
            override fun onPlaybackStateChanged(playbackState: Int) {
                runtime = snapshot()
                if (playbackState != Player.STATE_ENDED) return
                save(flush = true)
                // The next episode of the season starts by itself when the setting asks for it.
                val current = currentState
                val next = current.episodes?.currentSeasonEpisodes(current.season)?.firstOrNull { it.episode > current.episode }
                // Autoplay needs the preference, a series playback and a next episode. Without any
                // one of them, playback simply stays ended.
                if (preferences.autoplayNextEpisode && current.isSeriesPlayback && next != null) {
                    viewModel.playEpisode(next.season, next.episode)
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                runtime = snapshot()
            }

            override fun onRenderedFirstFrame() {
                runtime = snapshot().copy(hasRenderedFirstFrame = true)
            }

            // The failing source's id is added to failedIds, or an empty id if no source is set.
            // failedIds only grows, so each source is tried at most once until a retry clears it.
            // Picking a fallback changes the url that keys the media effect, and that effect loads
            // the fallback. If no fallback is left, a message is built from the error code and
            // HTTP status.
            override fun onPlayerError(error: PlaybackException) {
                // The next usable source is tried before the failure is shown.
                val failed = currentSource?.id.orEmpty()
                failedIds = failedIds + failed
                val fallback = preferredRuntimeFallback(sources, failedIds, preferences.quality)
                if (fallback != null) {
                    source = fallback
                } else {
                    failure = playbackFailureMessage(error.errorCode, error.httpStatusCode())
                }
            }
        }
        exoPlayer.addListener(listener)
        // Saving comes before release because save reads the player's position and duration, which
        // are gone once the player is released. The listener is removed so no callback runs during
        // the release.
        onDispose {
            save(flush = true)
            exoPlayer.removeListener(listener)
            exoPlayer.release()
        }
    }

    // A new source keeps the position of the one it replaces; a new episode or variant starts at
    // its resume point.
    LaunchedEffect(source?.url, state.mediaKey) {
        // If the player's current item already has this mediaKey, only the source changed and the
        // current position is kept. Switching from one quality to another at 95 s starts the new
        // item at 95000 ms. A new mediaKey starts at resumePositionMs instead.
        val url = source?.url ?: return@LaunchedEffect
        val sameMedia = exoPlayer.currentMediaItem?.mediaId == state.mediaKey
        val start = if (sameMedia) exoPlayer.currentPosition else state.resumePositionMs
        exoPlayer.setMediaItem(MediaItem.Builder().setUri(url).setMediaId(state.mediaKey).build(), start)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    // Position, tracks and progress are read once a second; progress is saved every ten seconds.
    LaunchedEffect(exoPlayer) {
        // Because && short-circuits, ticks only advances while playing. That makes it a save on
        // every tenth playing second, for example at 10 s and 20 s of actual play, with pauses not
        // counted.
        var ticks = 0
        while (true) {
            delay(1_000L)
            runtime = snapshot()
            if (exoPlayer.isPlaying && ++ticks % 10 == 0) save(flush = false)
        }
    }

    // The seek label clears after 600 ms. The effect is keyed on hud, so a second seek in the same
    // direction does not restart the delay.
    LaunchedEffect(hud) {
        if (hud != GestureHud.NONE) {
            delay(600L)
            hud = GestureHud.NONE
        }
    }

    Box(Modifier.fillMaxSize()) {
        // factory runs once and binds the shared ExoPlayer. update runs on recomposition and is
        // the only place that applies the aspect mode to the view.
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    player = exoPlayer
                    keepScreenOn = true
                    // Subtitle appearance is read from preferences only when the view is created.
                    applyMitatoSubtitleAppearance(viewContext, preferences.subtitleAppearance)
                }
            },
            update = { view ->
                view.resizeMode = when (aspect) {
                    PlayerAspectMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    PlayerAspectMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    PlayerAspectMode.STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                }
            },
            modifier = Modifier.fillMaxSize().pointerInput(exoPlayer) {
                // A double tap on either half seeks ten seconds back or forward.
                detectTapGestures(onDoubleTap = { offset ->
                    val forward = offset.x > size.width / 2
                    exoPlayer.seekTo((exoPlayer.currentPosition + if (forward) 10_000L else -10_000L).coerceAtLeast(0L))
                    hud = if (forward) GestureHud.SEEK_FORWARD else GestureHud.SEEK_BACK
                })
            },
        )
        if (hud != GestureHud.NONE) {
            Text(
                if (hud == GestureHud.SEEK_FORWARD) "+۱۰ ثانیه" else "-۱۰ ثانیه",
                color = Color.White,
                modifier = Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.6f)).padding(12.dp),
            )
        }
        // The spinner shows while buffering and also before the first frame, which covers the time
        // between prepare and the first picture.
        if (runtime.buffering || !runtime.hasRenderedFirstFrame) FullPageLoading(Modifier.align(Alignment.Center).size(64.dp))
        // A retry clears the failure and the failed set, then picks the initial source again. If
        // that source's url is unchanged, the media effect does not rerun, and the explicit
        // prepare re-prepares the current item instead.
        failure?.let { message ->
            ErrorState(message, onRetry = {
                failure = null
                failedIds = emptySet()
                source = initialPlaybackSource(payload, sources, preferences.quality)
                exoPlayer.prepare()
            }, modifier = Modifier.fillMaxSize())
        }
        // A view-model error shows as a line at the bottom over playback and does not replace it.
        state.errorMessage?.let { message ->
            Text(message, color = Color.White, modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp))
        }
        Row(Modifier.align(Alignment.TopEnd).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            if (state.isSeriesPlayback) {
                // Opening the episode list closes the settings panel, and the settings button
                // closes the list, so at most one overlay is open.
                TextButton(onClick = { showEpisodes = !showEpisodes; panel = null }) { Text("قسمت‌ها", color = Color.White) }
            }
            TextButton(onClick = { panel = if (panel == null) PlayerPanel.MAIN else null; showEpisodes = false }) {
                Text("تنظیمات", color = Color.White)
            }
        }
        // Every menu action except onPanel also closes the panel. Choosing a source or a video
        // track turns auto quality off, and auto clears the video overrides. onTrack re-enables
        // the type that onSubtitleOff disables. Loop flips from runtime.loopEnabled, which only
        // catches up at the next snapshot. onVariant sends the current position with the variant.
        panel?.let { open ->
            PlayerMenu(
                panel = open,
                state = state,
                runtime = runtime,
                sources = sources,
                aspect = aspect,
                onPanel = { panel = it },
                onSource = { picked ->
                    runtime = runtime.copy(qualityAuto = false)
                    source = picked
                    panel = null
                },
                onQualityAuto = {
                    runtime = runtime.copy(qualityAuto = true)
                    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()
                    panel = null
                },
                onTrack = { option ->
                    if (option.type == C.TRACK_TYPE_VIDEO) runtime = runtime.copy(qualityAuto = false)
                    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(option.type, false)
                        .setOverrideForType(TrackSelectionOverride(option.group, option.index)).build()
                    panel = null
                },
                onSubtitleOff = {
                    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                    panel = null
                },
                onSpeed = { exoPlayer.setPlaybackSpeed(it); panel = null },
                onLoop = { exoPlayer.repeatMode = if (runtime.loopEnabled) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ONE; panel = null },
                onAspect = { aspect = it; panel = null },
                onVariant = { viewModel.switchVariant(it, exoPlayer.currentPosition); panel = null },
                modifier = Modifier.align(Alignment.CenterEnd),
            )
        }
        // Progress is flushed before the view model switches episodes, while the player still
        // holds the old item.
        if (showEpisodes) {
            EpisodePanel(state, runtime, viewModel, Modifier.align(Alignment.BottomCenter)) { episode ->
                save(flush = true)
                viewModel.playEpisode(episode.season, episode.episode)
                showEpisodes = false
            }
        }
    }
}

@Composable
private fun PlayerMenu(
    panel: PlayerPanel,
    state: PlayerUiState,
    runtime: RuntimePlayerState,
    sources: List<MediaSource>,
    aspect: PlayerAspectMode,
    onPanel: (PlayerPanel) -> Unit,
    onSource: (MediaSource) -> Unit,
    onQualityAuto: () -> Unit,
    onTrack: (TrackOption) -> Unit,
    onSubtitleOff: () -> Unit,
    onSpeed: (Float) -> Unit,
    onLoop: () -> Unit,
    onAspect: (PlayerAspectMode) -> Unit,
    onVariant: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The LazyColumn's content is chosen by panel alone, so changing the panel swaps the whole
    // list.
    val menu = runtime.trackMenu
    LazyColumn(
        modifier.fillMaxHeight().width(260.dp).background(Color(0xEE111111)).padding(vertical = 12.dp),
    ) {
        when (panel) {
            // Six fixed rows lead to the sub-panels. Then one row is added for each available
            // variant that is exactly "dub" or "sub", and any other variant name is not shown.
            PlayerPanel.MAIN -> {
                item { OptionRow("کیفیت", selected = false) { onPanel(PlayerPanel.QUALITY) } }
                item { OptionRow("صدا", selected = false) { onPanel(PlayerPanel.AUDIO) } }
                item { OptionRow("زیرنویس", selected = false) { onPanel(PlayerPanel.SUBTITLE) } }
                item { OptionRow("سرعت پخش", selected = false) { onPanel(PlayerPanel.SPEED) } }
                item { OptionRow("نمایش", selected = false) { onPanel(PlayerPanel.DISPLAY) } }
                item { OptionRow("بیشتر", selected = false) { onPanel(PlayerPanel.MORE) } }
                // Dubbed and subtitled versions are switched through the view model.
                state.availableVariants.filter { it == "dub" || it == "sub" }.forEach { variant ->
                    item { OptionRow(if (variant == "dub") "دوبله" else "زیرنویس‌دار", selected = state.variant == variant) { onVariant(variant) } }
                }
            }
            PlayerPanel.QUALITY -> {
                // Sources are listed in SourcesByHeight order after the auto row. A source's key
                // falls back to its url when its id is blank.
                val sorted = sources.sortedWith(SourcesByHeight())
                item { OptionRow("خودکار", selected = runtime.qualityAuto) { onQualityAuto() } }
                items(sorted.size, key = SourceItemKey({ it.id.ifBlank { it.url } }, sorted), contentType = SourceContentType(SourceDefaultContentType, sorted)) { index ->
                    SourceItemContent(sorted, runtime, onSource, index)
                }
                // Advanced quality is offered only when the player reports at least one supported
                // video track.
                if (menu.video.isNotEmpty()) item { OptionRow("کیفیت پیشرفته", selected = false) { onPanel(PlayerPanel.QUALITY_ADVANCED) } }
            }
            PlayerPanel.QUALITY_ADVANCED -> {
                val tracks = menu.video.sortedWith(TracksByHeight())
                // The key "groupId:index" tells apart tracks that share a group and tracks at the
                // same index in different groups.
                items(tracks.size, key = TrackItemKey({ "${it.group.id}:${it.index}" }, tracks), contentType = TrackContentType(DefaultContentType, tracks)) { index ->
                    TrackItemContent(tracks, runtime, onTrack, index)
                }
            }
            // Audio options are listed in the order trackMenu built them.
            PlayerPanel.AUDIO -> items(menu.audio.size, key = AudioItemKey({ "${it.group.id}:${it.index}" }, menu.audio), contentType = AudioContentType(AudioDefaultContentType, menu.audio)) { index ->
                AudioItemContent(menu.audio, onTrack, index)
            }
            PlayerPanel.SUBTITLE -> {
                // The off row counts as selected exactly when no text track is selected.
                item { OptionRow("خاموش", selected = menu.text.none { it.selected }) { onSubtitleOff() } }
                // Widened to List<Any> for the lookups, so the key lambda casts each item back to
                // TrackOption.
                val texts: List<Any> = menu.text
                items(texts.size, key = SubtitleKeyLookup({ "${(it as TrackOption).group.id}:${it.index}" }, texts), contentType = SubtitleContentTypeLookup(SubtitleNullContentType, texts)) { index ->
                    SubtitleItemContent(menu.text, onTrack, index)
                }
            }
            // The current speed is matched by exact float equality, so a speed outside this list
            // marks no row.
            PlayerPanel.SPEED -> listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).forEach { speed ->
                item { OptionRow("${speed}x", selected = runtime.playbackSpeed == speed) { onSpeed(speed) } }
            }
            PlayerPanel.DISPLAY -> PlayerAspectMode.entries.forEach { mode ->
                item { OptionRow(mode.label, selected = aspect == mode) { onAspect(mode) } }
            }
            // The only extra option is loop, whose mark follows runtime.loopEnabled.
            PlayerPanel.MORE -> item { OptionRow("تکرار", selected = runtime.loopEnabled) { onLoop() } }
        }
    }
}

@Composable
private fun EpisodePanel(
    state: PlayerUiState,
    runtime: RuntimePlayerState,
    viewModel: PlayerViewModel,
    modifier: Modifier = Modifier,
    onEpisode: (EpisodeItem) -> Unit,
) {
    val episodes = state.episodes
    val seasons = episodes?.seasons.orEmpty()
    // Keyed on the view model's selected season, so the local pick resets whenever that changes.
    // It falls back to the playing season while no episode data exists.
    val selectedSeason = remember(episodes?.selectedSeason) { mutableIntStateOf(episodes?.selectedSeason ?: state.season) }
    // Empty when there is no episode data, so the row below then draws nothing.
    val items: List<Any> = episodes?.currentSeasonEpisodes(selectedSeason.intValue).orEmpty()
    Column(modifier.fillMaxWidth().height(260.dp).background(Color(0xEE111111)).padding(12.dp)) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping a season is handed to SeasonItemContent together with the shared selection
            // and viewModel::loadEpisodes.
            items(seasons.size) { index -> SeasonItemContent(seasons, HexYellow, selectedSeason, viewModel::loadEpisodes, index) }
        }
        Spacer(Modifier.height(8.dp))
        // The loading indicator is drawn above the episode row, not instead of it, so old items
        // can stay visible while it loads.
        if (state.episodesLoading) FullPageLoading(Modifier.fillMaxWidth().height(120.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keys come from episodeKey of season and episode, so an episode keeps its key when
            // the list is reloaded.
            items(items.size, key = EpisodeKeyLookup({ episodeKey((it as EpisodeItem).season, it.episode) }, items), contentType = EpisodeContentTypeLookup(EpisodeNullContentType, items)) { index ->
                @Suppress("UNCHECKED_CAST")
                EpisodeItemContent(items as List<EpisodeItem>, state, runtime, onEpisode, index)
            }
        }
    }
}

/** One selectable row of the player's menus. */
@Composable
internal fun OptionRow(title: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is clickable, and selection shows only as yellow bold text.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = if (selected) HexYellow else Color.White, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}

/** One episode of the player's episode panel, with its watched share. */
@Composable
internal fun EpisodePlayerCard(item: EpisodeItem, progress: Float, selected: Boolean, onClick: (EpisodeItem) -> Unit) {
    // The card is 150 dp wide and clickable as a whole, with its progress bar under the artwork.
    Column(Modifier.width(150.dp).clickable { onClick(item) }) {
        EpisodeArtwork(image = item.image, episode = item.episode, title = item.title, modifier = Modifier.fillMaxWidth().height(84.dp))
        HexProgressBar(progress = progress, modifier = Modifier.fillMaxWidth())
        Text(
            "قسمت ${formatEpisodeNumber(item.episode)}",
            color = if (selected) HexYellow else Color.White,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * The current tracks of the player as menu options. A track with neither label nor language is
 * named by its height when it is video, else by [name] and its place in the menu ("صدا 1").
 */
private fun trackMenu(tracks: Tracks): TrackMenu {
    // Takes only supported tracks from every group of the type and numbers them across all those
    // groups. Two unlabeled audio tracks with no language become the name followed by 1 and 2.
    // Video passes no name, so it falls back to its height, for example "720p". The height field
    // clamps unknown values to 0.
    fun options(type: Int, name: String? = null) = tracks.groups.filter { it.type == type }.flatMap { group ->
        (0 until group.length).filter { group.isTrackSupported(it) }.map { index -> group to index }
    }.mapIndexed { position, (group, index) ->
        val format = group.getTrackFormat(index)
        TrackOption(
            type = type,
            group = group.mediaTrackGroup,
            index = index,
            label = format.label ?: format.language ?: name?.let { "$it ${position + 1}" } ?: "${format.height}p",
            language = format.language.orEmpty(),
            height = format.height.coerceAtLeast(0),
            selected = group.isTrackSelected(index),
        )
    }
    // Video options get no name, so their last fallback is the height. Audio and text get their
    // own names for numbering.
    return TrackMenu(video = options(C.TRACK_TYPE_VIDEO), audio = options(C.TRACK_TYPE_AUDIO, "صدا"), text = options(C.TRACK_TYPE_TEXT, "زیرنویس"))
}
