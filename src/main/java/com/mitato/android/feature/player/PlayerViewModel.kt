/*
 * Drives a player screen: it reads a title id and an optional season, episode and variant from
 * saved state, loads the title detail and a playback payload, and publishes everything through one
 * StateFlow of PlayerUiState. Later actions (loadEpisodes, playEpisode, switchVariant) each set a
 * busy flag, launch in viewModelScope and copy their result into the same state. In these actions
 * and in load, failures become user-facing messages and CancellationException is rethrown. A
 * collector on the progress repository keeps latestPlaybackStates current and merges it with
 * per-episode cloud progress into episodeProgress, keyed by episodeKey. saveProgress writes local
 * progress and, when a session guard exists, also submits cloud progress.
 */
package com.mitato.android.feature.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.mitato.android.MitatoApplication
import com.mitato.android.core.auth.ApiSessionGuard
import com.mitato.android.core.format.formatEpisodeNumber
import com.mitato.android.core.model.CloudProgress
import com.mitato.android.core.model.EpisodeItem
import com.mitato.android.core.model.EpisodesPayload
import com.mitato.android.core.model.PlaybackPayload
import com.mitato.android.core.model.PlayerPayload
import com.mitato.android.core.model.ProgressUpdateRequest
import com.mitato.android.core.model.TitleDetail
import com.mitato.android.core.network.userMessage
import com.mitato.android.core.progress.PlaybackStateRecord
import com.mitato.android.core.progress.ProgressSubmission
import com.mitato.android.core.settings.PlaybackDownloadPreferences
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PlayerViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {
    /**
     * The cast requires the Application to be MitatoApplication; any other Application type fails
     * with ClassCastException when the view model is constructed.
     */
    private val container = (application as MitatoApplication).container
    internal val content = container.contentRepository
    internal val media = container.mediaRepository
    private val progress = container.progressRepository
    internal val account = container.accountRepository
    internal val preferences = PlaybackDownloadPreferences(application)
    /**
     * Holds the last list emitted by progress.playbackStates, so that episode lists arriving later
     * can be merged without reading the flow again. It starts empty, so any merge done before the
     * first emission uses only cloud progress.
     */
    internal var latestPlaybackStates: List<PlaybackStateRecord> = emptyList()

    /**
     * A missing titleId becomes 0, which load() rejects as invalid.
     */
    private val titleId: Int = savedStateHandle.get<Int>("titleId") ?: 0
    /**
     * Season and episode arrive as strings, and a missing or non-numeric value becomes null; for
     * example "2" gives 2 and "x" gives null.
     */
    private val requestedSeason: Int? = savedStateHandle.get<String>("season").orEmpty().toIntOrNull()
    private val requestedEpisode: Double? = savedStateHandle.get<String>("episode").orEmpty().toDoubleOrNull()
    /**
     * A missing or blank variant becomes "auto", which loadPlaybackPayload treats as "preferred
     * variant with fallback".
     */
    private val requestedVariant: String = savedStateHandle.get<String>("variant").orEmpty().ifBlank { "auto" }

    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    init {
        load()
        // collectLatest only rewrites episodeProgress once an episode list is in state; before
        // that it just stores the states, and the later load or loadEpisodes merge picks them up.
        viewModelScope.launch {
            progress.playbackStates.collectLatest { states ->
                latestPlaybackStates = states
                val episodes = _state.value.episodes
                if (episodes != null) {
                    _state.value = _state.value.copy(
                        episodeProgress = mergedEpisodeProgress(states, episodes),
                    )
                }
            }
        }
    }

    fun retry() {
        load()
    }

    private fun load() {
        // A non-positive id replaces the whole state with a finished load carrying only an error,
        // and no request is made.
        if (titleId <= 0) {
            _state.value = PlayerUiState(loading = false, errorMessage = "شناسه محتوا معتبر نیست")
            return
        }

        // Earlier fields are kept so a retry does not blank the screen; only the loading flag and
        // the old error change.
        _state.value = _state.value.copy(loading = true, errorMessage = null)
        viewModelScope.launch {
            runCatching {
                val (detail, playback) = loadPlayerRequests(
                    { loadTitleDetail() },
                    { loadPlaybackPayload() },
                )
                requireReleasedTitle(detail, requestedVariant)
                // An explicitly requested trailer must come back as a trailer payload; any other
                // variant fails the load rather than silently playing something else.
                if (requestedVariant == "trailer" && playback.variant != "trailer") {
                    error("تریلر برای این محتوا در دسترس نیست")
                }
                val player = playback.player
                // Without a player URL and a media key the payload can neither be played nor
                // matched to saved progress, so the load fails.
                if (player == null || player.url.isBlank() || playback.mediaKey.isBlank()) {
                    error("برای این محتوا منبع پخش قابل استفاده‌ای ثبت نشده است")
                }
                val episodes = startupEpisodes(playback) { season -> fetchEpisodesForPlay(season) }
                // Local progress is looked up only for non-trailer variants. It is taken from the
                // flow's current snapshot via first(), and the first record with the same title id
                // and media key is used.
                val localProgress = if (requestedVariant == "trailer") null else {
                    progress.playbackStates.first().firstOrNull {
                        it.titleId == detail.id && it.mediaKey == playback.mediaKey
                    }
                }
                val cloudProgress = startupProgress(playback, account.isLoggedIn()) {
                    cloudSavedProgress(detail, playback)
                }
                LoadedPlayer(
                    detail = detail,
                    player = player,
                    variant = playback.variant,
                    availableVariants = playback.availableVariants,
                    mediaKey = playback.mediaKey,
                    season = playback.season,
                    episode = playback.episode,
                    resumePositionMs = startupPosition(localProgress, cloudProgress),
                    episodes = episodes,
                )
            }.onSuccess { loaded ->
                _state.value = _state.value.copy(
                    loading = false,
                    switchingEpisode = false,
                    detail = loaded.detail,
                    player = loaded.player,
                    variant = loaded.variant,
                    availableVariants = loaded.availableVariants,
                    switchingVariant = false,
                    mediaKey = loaded.mediaKey,
                    season = loaded.season,
                    episode = loaded.episode,
                    resumePositionMs = loaded.resumePositionMs,
                    episodes = loaded.episodes,
                    episodesLoading = false,
                    episodeProgress = mergedEpisodeProgress(latestPlaybackStates, loaded.episodes),
                    errorMessage = null,
                )
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // A ComingSoonTitle failure swaps in a fresh state that holds only its detail and
                // the requested variant. No error message is set, and no stale player or episode
                // data is kept.
                if (error is ComingSoonTitle) {
                    _state.value = PlayerUiState(
                        loading = false,
                        detail = error.detail,
                        variant = requestedVariant,
                    )
                } else {
                    // Other failures keep the content already shown and clear all three busy
                    // flags, so the UI can offer retry.
                    _state.value = _state.value.copy(
                        loading = false,
                        switchingEpisode = false,
                        switchingVariant = false,
                        errorMessage = error.userMessage("پخش در دسترس نیست"),
                    )
                }
            }
        }
    }

    /**
     * Needs a loaded detail of type "series", a positive season, a non-trailer state and no fetch
     * in flight. Asking for the season already selected does nothing.
     */
    fun loadEpisodes(season: Int) {
        val detail = _state.value.detail ?: return
        if (_state.value.isTrailer || detail.type != "series" || season <= 0 || _state.value.episodesLoading) return
        if (_state.value.episodes?.selectedSeason == season) return
        _state.value = _state.value.copy(episodesLoading = true)
        viewModelScope.launch {
            runCatching { media.episodes(titleId, season) }
                .onSuccess { payload ->
                    _state.value = _state.value.copy(
                        episodes = payload,
                        episodesLoading = false,
                        episodeProgress = mergedEpisodeProgress(latestPlaybackStates, payload),
                    )
                }
                .onFailure {
                    // A failed fetch only clears the flag, so the previously shown season list
                    // stays in place.
                    _state.value = _state.value.copy(episodesLoading = false)
                }
        }
    }

    /**
     * Episode numbers are Doubles, so the "already playing" check uses a tolerance of 0.0001
     * instead of equality. A call for the current episode does nothing.
     */
    fun playEpisode(season: Int, episode: Double) {
        val current = _state.value
        if (current.isTrailer || season <= 0 || episode <= 0.0) return
        if (current.season == season && abs(current.episode - episode) < 0.0001) return
        _state.value = current.copy(switchingEpisode = true, errorMessage = null)
        viewModelScope.launch {
            runCatching {
                // current is the state captured before launch, so the variant choice reflects what
                // was playing when the user tapped.
                val preferredVariant = preferredVariantForEpisode(current, season, episode)
                val playback = playbackWithFallback(season, episode, preferredVariant)
                val player = playback.player
                if (player == null || player.url.isBlank() || playback.mediaKey.isBlank()) {
                    error("برای این قسمت منبع پخش قابل استفاده‌ای ثبت نشده است")
                }
                // Unlike load, there is no trailer exclusion here, because trailer states return
                // early above.
                val localProgress = progress.playbackStates.first().firstOrNull {
                    it.titleId == titleId && it.mediaKey == playback.mediaKey
                }
                val cloudProgress = startupProgress(playback, account.isLoggedIn()) {
                    cloudSavedProgressForEpisode(playback)
                }
                val episodes = startupEpisodes(playback) { episodeSeason -> fetchEpisodesForPlay(episodeSeason) }
                EpisodePlayback(
                    player = player,
                    variant = playback.variant,
                    availableVariants = playback.availableVariants,
                    mediaKey = playback.mediaKey,
                    season = playback.season,
                    episode = playback.episode,
                    resumePositionMs = startupPosition(localProgress, cloudProgress),
                    episodes = episodes,
                )
            }.onSuccess { loaded ->
                _state.value = _state.value.copy(
                    switchingEpisode = false,
                    player = loaded.player,
                    variant = loaded.variant,
                    availableVariants = loaded.availableVariants,
                    switchingVariant = false,
                    mediaKey = loaded.mediaKey,
                    season = loaded.season,
                    episode = loaded.episode,
                    resumePositionMs = loaded.resumePositionMs,
                    episodes = loaded.episodes ?: _state.value.episodes,
                    episodeProgress = mergedEpisodeProgress(
                        latestPlaybackStates,
                        loaded.episodes ?: _state.value.episodes,
                    ),
                    errorMessage = null,
                )
                // If the startup step gave no list for the new season, or the list belongs to
                // another season, the season is fetched; loadEpisodes itself ignores the call when
                // a fetch is already running.
                if (_state.value.episodes?.selectedSeason != loaded.season) {
                    loadEpisodes(loaded.season)
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                _state.value = _state.value.copy(
                    switchingEpisode = false,
                    errorMessage = error.userMessage("پخش این قسمت در دسترس نیست"),
                )
            }
        }
    }

    fun switchVariant(variant: String, positionMs: Long = 0L) {
        // Only "sub" and "dub" are switchable; any other value is ignored.
        val channel = variant.takeIf { it == "sub" || it == "dub" } ?: return
        val current = _state.value
        // The target must differ from the current variant and appear in availableVariants; a
        // second request while one is in flight is dropped on the next line.
        if (current.isTrailer || channel == current.variant || channel !in current.availableVariants) return
        if (current.switchingVariant) return
        _state.value = current.copy(switchingVariant = true, errorMessage = null)
        viewModelScope.launch {
            runCatching {
                // Season and episode are sent only when positive, so a state without a season
                // (season 0) asks for the title without them.
                val playback = media.playback(
                    id = titleId,
                    season = current.season.takeIf { it > 0 },
                    episode = current.episode.takeIf { it > 0.0 },
                    variant = channel,
                )
                val player = playback.player
                if (player == null || player.url.isBlank() || playback.mediaKey.isBlank()) {
                    error("نسخه انتخاب‌شده برای پخش در دسترس نیست")
                }
                // There is no fallback here: the payload must be exactly the requested channel,
                // otherwise the switch fails and the current stream keeps playing.
                if (playback.variant != channel) {
                    error("نسخه انتخاب‌شده از منبع رسانه دریافت نشد")
                }
                // The episode list comes from the payload's episodeContext entry for the same
                // season, or else the current list. A negative position is clamped to 0.
                EpisodePlayback(
                    player = player,
                    variant = playback.variant,
                    availableVariants = playback.availableVariants,
                    mediaKey = playback.mediaKey,
                    season = playback.season,
                    episode = playback.episode,
                    resumePositionMs = positionMs.coerceAtLeast(0L),
                    episodes = playback.episodeContext.firstOrNull { it.selectedSeason == playback.season }
                        ?: current.episodes,
                )
            }.onSuccess { loaded ->
                // The new variant resumes where the user was when the switch was asked for.
                _state.value = _state.value.copy(
                    switchingVariant = false,
                    resumePositionMs = loaded.resumePositionMs,
                    player = loaded.player,
                    variant = loaded.variant,
                    availableVariants = loaded.availableVariants,
                    mediaKey = loaded.mediaKey,
                    season = loaded.season,
                    episode = loaded.episode,
                    episodes = loaded.episodes ?: _state.value.episodes,
                    episodeProgress = mergedEpisodeProgress(
                        latestPlaybackStates,
                        loaded.episodes ?: _state.value.episodes,
                    ),
                    errorMessage = null,
                )
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // Failure leaves the current player, variant and media key untouched and only
                // reports the error.
                _state.value = _state.value.copy(
                    switchingVariant = false,
                    errorMessage = error.userMessage("تغییر نسخه پخش ناموفق بود"),
                )
            }
        }
    }

    /**
     * Converts cloud progress to a 0..1 fraction. For example, a completed entry gives 1. A
     * position of 30_000 over a duration of 120_000 gives 0.25. With no duration, a percent of 40
     * gives 0.4.
     */
    private fun cloudProgressFraction(value: CloudProgress?): Float = when {
        value == null -> 0f
        value.completed -> 1f
        value.durationMs > 0L -> (value.positionMs.toFloat() / value.durationMs.toFloat()).coerceIn(0f, 1f)
        else -> (value.percent.toFloat() / 100f).coerceIn(0f, 1f)
    }

    /**
     * Builds the episodeKey → fraction map by taking the larger of cloud and local progress per
     * episode. For example, cloud 0.25 and local 0.6 give 0.6. A null payload yields local entries
     * only.
     */
    private fun mergedEpisodeProgress(
        states: List<PlaybackStateRecord>,
        payload: EpisodesPayload?,
    ): Map<String, Float> = buildMap {
        // Cloud entries are added only when their fraction is above 0, and duplicate keys keep the
        // larger value.
        payload?.items.orEmpty().forEach { item ->
            val percent = cloudProgressFraction(item.progress)
            if (percent > 0f) {
                val key = episodeKey(item.season, item.episode)
                put(key, maxOf(this[key] ?: 0f, percent))
            }
        }
        // Local records count only for this title and a positive season and episode. They are
        // added even at a fraction of 0, which then shows up as a 0 entry.
        states.asSequence()
            .filter { it.titleId == titleId && it.season > 0 && it.episode > 0.0 }
            .forEach { state ->
                val key = episodeKey(state.season, state.episode)
                put(
                    key,
                    maxOf(this[key] ?: 0f, state.fraction),
                )
            }
    }

    private suspend fun loadTitleDetail(): TitleDetail = content.detail(titleId)

    private suspend fun loadPlaybackPayload(): PlaybackPayload {
        // An explicitly requested variant is fetched as is; "auto" falls back from the preferred variant.
        if (requestedVariant != "auto") {
            return media.playback(titleId, requestedSeason, requestedEpisode, requestedVariant)
        }
        // In "auto" mode the user's saved variant preference is tried first.
        return playbackWithFallback(requestedSeason, requestedEpisode, preferences.variant.apiValue)
    }

    // Cancellation propagates; any other failure yields no saved progress.
    private suspend fun cloudSavedProgress(detail: TitleDetail, payload: PlaybackPayload): CloudProgress? = try {
        account.progressFor(detail.id, payload.mediaKey)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Throwable) {
        null
    }

    // Cancellation propagates; any other failure yields no saved progress.
    private suspend fun cloudSavedProgressForEpisode(payload: PlaybackPayload): CloudProgress? = try {
        // Uses the view model's titleId instead of a loaded detail, because an episode switch does
        // not reload the detail.
        account.progressFor(titleId, payload.mediaKey)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Throwable) {
        null
    }

    // Cancellation propagates; any other failure yields no episode list.
    private suspend fun fetchEpisodesForPlay(season: Int): EpisodesPayload? = try {
        media.episodes(titleId, season)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Throwable) {
        null
    }

    // Falls back to the "auto" variant when the preferred one has no usable source.
    private suspend fun playbackWithFallback(
        season: Int?,
        episode: Double?,
        preferredVariant: String,
    ): PlaybackPayload {
        // By precedence, the first result is kept when the request was "auto", or when it has both
        // a non-blank URL and a media key. For example, a "dub" reply with a blank media key
        // triggers a second request for "auto". The second result is returned unchecked, and
        // callers validate it.
        val preferred = media.playback(titleId, season, episode, preferredVariant)
        if (preferredVariant == "auto" || !preferred.player?.url.isNullOrBlank() && preferred.mediaKey.isNotBlank()) {
            return preferred
        }
        return media.playback(titleId, season, episode, "auto")
    }

    /**
     * Picks the variant for the target episode. It starts with the current variant when that is
     * dub or sub, and otherwise uses the saved preference.
     */
    private fun preferredVariantForEpisode(
        current: PlayerUiState,
        season: Int,
        episode: Double,
    ): String {
        val playbackVariants = current.episodes
            ?.items
            ?.firstOrNull { it.season == season && abs(it.episode - episode) < 0.0001 }
            ?.playbackVariants
            .orEmpty()
        val preferredVariant = current.variant
            .takeIf { it == "dub" || it == "sub" }
            ?: preferences.variant.apiValue
        // When the episode lists its variants and the choice is not among them, the saved
        // preference is used if listed, else "auto". For example, current "dub" with ["sub"]
        // listed gives "sub" if the preference is "sub", and "auto" if it is "dub". An empty or
        // unknown list keeps the choice.
        if (playbackVariants.isNotEmpty() && preferredVariant !in playbackVariants) {
            return preferences.variant.apiValue.takeIf { it in playbackVariants } ?: "auto"
        }
        return preferredVariant
    }

    /**
     * Calls are dropped when there is no detail, when canSaveProgress is false, or when mediaKey
     * differs from the current one, so late reports from a previous stream cannot overwrite the
     * new one.
     */
    fun saveProgress(mediaKey: String, positionMs: Long, durationMs: Long, flush: Boolean = false) {
        val current = _state.value
        val detail = current.detail ?: return
        if (!current.canSaveProgress || current.mediaKey != mediaKey) return
        // The guard is built from the session snapshot before the block runs, so the submission
        // stays bound to the session active at call time.
        val localSessionGuard = ApiSessionGuard.from(container.authSessionStore.snapshot())
        container.persistPlayback {
            progress.save(detail, current.mediaKey, current.season, current.episode, positionMs, durationMs)
            // Local progress is always saved. Cloud submission additionally needs a guard, at
            // least 8 seconds watched and a positive duration, and that last check also prevents
            // division by zero below.
            if (localSessionGuard == null || positionMs < 8_000L || durationMs <= 0L) return@persistPlayback
            // Variants other than sub and dub are sent as "original". An entry counts as completed
            // at 95%; for example, 57_000 of 60_000 gives exactly 0.95, which is completed.
            container.cloudProgressSync.submit(
                ProgressSubmission(
                    localSessionGuard,
                    detail.id,
                    ProgressUpdateRequest(
                        mediaKey = current.mediaKey,
                        season = current.season,
                        episode = current.episode,
                        variant = current.variant.takeIf { it == "sub" || it == "dub" } ?: "original",
                        positionMs = positionMs,
                        durationMs = durationMs,
                        completed = positionMs.toDouble() / durationMs.toDouble() >= 0.95,
                    ),
                    flush,
                ),
            )
        }
    }

    /**
     * Carries an episode or variant switch result out of runCatching, so state is written in one
     * copy on success.
     */
    private data class EpisodePlayback(
        val player: PlayerPayload,
        val variant: String,
        val availableVariants: List<String>,
        val mediaKey: String,
        val season: Int,
        val episode: Double,
        val resumePositionMs: Long,
        val episodes: EpisodesPayload?,
    )

    /**
     * Same role as EpisodePlayback for the initial load, plus the title detail.
     */
    private data class LoadedPlayer(
        val detail: TitleDetail,
        val player: PlayerPayload,
        val variant: String,
        val availableVariants: List<String>,
        val mediaKey: String,
        val season: Int,
        val episode: Double,
        val resumePositionMs: Long,
        val episodes: EpisodesPayload?,
    )
}

/**
 * Season and formatted episode number joined by a colon. Both merge paths use it, so cloud and
 * local entries for the same episode land on one key.
 */
internal fun episodeKey(season: Int, episode: Double): String =
    "$season:${formatEpisodeNumber(episode)}"

/**
 * Keeps only the given season's items, in ascending episode order.
 */
internal fun EpisodesPayload.currentSeasonEpisodes(season: Int): List<EpisodeItem> =
    items.filter { episode -> episode.season == season }.sortedBy { it.episode }
