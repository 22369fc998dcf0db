/*
 * Builds the state for one app screen. It loads a screen payload by key. Then, depending on which
 * block types the payload contains, it fetches saved titles, cloud watch progress and the ids of
 * viewed stories, and folds each into a single AppScreenUiState flow. Local progress records and
 * playback states arrive from the progress repository's flows, and publishProgress merges them
 * with cloud progress whenever any source changes. A change of signed-in user clears cloud
 * progress and viewed stories, then re-runs the syncs against the current payload. Cloud fetches
 * are serialized by a mutex and remembered per user id, so a reload does not fetch again unless
 * forced.
 */
package com.mitato.android.feature.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.MitatoApplication
import com.mitato.android.core.model.AppScreenPayload
import com.mitato.android.core.model.CloudProgressItem
import com.mitato.android.core.network.userMessage
import com.mitato.android.core.progress.PlaybackStateRecord
import com.mitato.android.core.progress.ProgressRecord
import com.mitato.android.core.util.serverTimestampMillis
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppScreenViewModel(application: Application) : AndroidViewModel(application) {
    private val container = (application as MitatoApplication).container
    private val repository = container.contentRepository
    private val account = container.accountRepository
    private var localProgress: List<ProgressRecord> = emptyList()
    private var localPlaybackStates: List<PlaybackStateRecord> = emptyList()
    private var cloudProgress: List<ProgressRecord> = emptyList()

    private val cloudProgressLoad = Mutex()
    /**
     * User id whose cloud progress is already held in cloudProgress. 0 means none, so the next
     * syncCloudProgress fetches again.
     */
    private var cloudProgressLoadedFor = 0

    private val _state = MutableStateFlow(AppScreenUiState())
    val state: StateFlow<AppScreenUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            combine(account.savedTitles, account.session) { savedTitles, session ->
                if (!session.loggedIn || session.user == null || savedTitles.userId != session.user.id) {
                    emptyList()
                } else {
                    savedTitles.items
                }
            }.collectLatest { saved ->
                _state.value = _state.value.copy(savedTitles = saved)
            }
        }
        viewModelScope.launch {
            container.progressRepository.records.collectLatest { records ->
                localProgress = records
                publishProgress()
            }
        }
        viewModelScope.launch {
            container.progressRepository.playbackStates.collectLatest { values ->
                localPlaybackStates = values
                publishProgress()
            }
        }
        viewModelScope.launch {
            // Reduces the session to a user id, with 0 when logged out. distinctUntilChanged keeps
            // repeated session emissions for the same id from re-running the reset below.
            account.session.map { if (it.loggedIn) it.user?.id ?: 0 else 0 }
                .distinctUntilChanged()
                .collectLatest { userId ->
                    account.bindSavedTitles(userId)
                    // Cloud progress is cleared and republished before the new user's fetch, so
                    // the previous user's items never stay on screen.
                    cloudProgress = emptyList()
                    cloudProgressLoadedFor = 0
                    publishProgress()
                    val current = _state.value.data
                    _state.value = _state.value.copy(viewedStoryIds = emptySet())
                    current?.let { syncSavedTitles(it) }
                    // With a null payload this returns without fetching once a positive id is
                    // seen, because no continue_watching block can be found.
                    syncCloudProgress(userId, current)
                    current?.let { syncViewedStories(it) }
                }
        }
    }

    fun initialize(key: String) {
        // Only a key that already has data is skipped. An earlier failed load leaves data null, so
        // calling again retries.
        if (_state.value.key == key && _state.value.data != null) return
        _state.value = _state.value.copy(key = key, loading = true, error = null)
        load(key, force = false)
    }

    fun refresh() {
        // A blank key, for example before initialize ran, falls back to "home".
        val key = _state.value.key.ifBlank { "home" }
        _state.value = _state.value.copy(loading = true, error = null)
        _state.value.data?.let { current ->
            viewModelScope.launch { syncSavedTitles(current, force = true) }
        }
        viewModelScope.launch {
            val userId = account.session.value.user?.id ?: 0
            syncCloudProgress(userId, _state.value.data, force = true)
        }
        // The forced syncs run alongside this load. When the load succeeds it starts a non-forced
        // cloud sync, which the mutex skips if the forced one already stored results for this
        // user.
        load(key, force = true)
    }

    private fun load(key: String, force: Boolean) {
        viewModelScope.launch {
            runCatching { repository.appScreen(key, force) }
                .onSuccess { data ->
                    _state.value = _state.value.copy(key = key, loading = false, data = data, error = null)
                    // Runs in its own coroutine, so the cloud fetch does not hold up the
                    // saved-title and viewed-story syncs, which run one after the other here.
                    viewModelScope.launch {
                        val userId = account.session.value.user?.id ?: 0
                        syncCloudProgress(userId, data)
                    }
                    syncSavedTitles(data)
                    syncViewedStories(data)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        key = key,
                        loading = false,
                        error = error.userMessage("دریافت اطلاعات صفحه انجام نشد.")
                    )
                }
        }
    }

    fun markStoryViewed(storyId: Int) {
        // The story is marked locally first, so the UI updates even when logged out or when
        // delivery fails. The guard keeps an id from being sent twice.
        if (storyId <= 0 || storyId in _state.value.viewedStoryIds) return
        _state.value = _state.value.copy(viewedStoryIds = _state.value.viewedStoryIds + storyId)
        if (!account.isLoggedIn) return
        viewModelScope.launch {
            repeat(3) { attempt ->
                val delivered = runCatching { account.markStoryViewed(storyId) }.isSuccess
                if (delivered) return@launch
                // Waits 350, 700 and 1050 ms after failed attempts 0, 1 and 2. After the third
                // failure the coroutine ends without trying again.
                delay(350L * (attempt + 1))
            }
        }
    }

    private suspend fun syncCloudProgress(userId: Int, data: AppScreenPayload?, force: Boolean = false) {
        if (userId <= 0 || !account.isLoggedIn) {
            cloudProgress = emptyList()
            publishProgress()
            return
        }
        // Cloud progress is only needed when the payload shows a continue_watching block. A null
        // payload counts as having none.
        val includesContinue = data?.blocks.orEmpty().any { it.type == "continue_watching" }
        if (!includesContinue) return
        cloudProgressLoad.withLock {
            // Checked inside the lock, so a caller that waited behind a fetch for the same user
            // sees the stored result and skips.
            if (!force && cloudProgressLoadedFor == userId) return
            if (!account.isLoggedIn || account.session.value.user?.id != userId) return
            // The generation is captured so that a session replaced during the request is detected
            // even when the user id is unchanged.
            val sessionGeneration = account.session.value.generation
            val items = try {
                account.cloudProgress(page = 1, perPage = 40).first
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return
            }
            // Drop the response if the session changed while it was loading.
            if (!account.isLoggedIn ||
                account.session.value.user?.id != userId ||
                account.session.value.generation != sessionGeneration
            ) {
                return
            }
            cloudProgress = items.mapNotNull { cloudProgressRecord(it) }
            cloudProgressLoadedFor = userId
            publishProgress()
        }
    }

    private fun publishProgress() {
        // titleId|mediaKey identifies one playable item and is the merge key for both lists.
        val local = localPlaybackStates.associateBy { "${it.titleId}|${it.mediaKey}" }
        val combinedByEpisode = linkedMapOf<String, ProgressRecord>()
        cloudProgress.forEach { candidate ->
            val itemKey = "${candidate.titleId}|${candidate.mediaKey}"
            val localState = local[itemKey]
            // A cloud entry is dropped when local state marks it completed at the same time or
            // later. Example: local completed at 1000 and cloud at 900 drops it; cloud at 1100
            // keeps it.
            if (localState?.completed == true && localState.updatedAt >= candidate.updatedAt) return@forEach
            combinedByEpisode[itemKey] = candidate
        }
        localProgress.forEach { candidate ->
            val itemKey = "${candidate.titleId}|${candidate.mediaKey}"
            val current = combinedByEpisode[itemKey]
            // Local wins ties on updatedAt. Blank type and year are filled from the cloud entry
            // with the same key, or else from any cloud entry for the same title.
            if (current == null || candidate.updatedAt >= current.updatedAt) {
                val remoteForTitle = current ?: cloudProgress.firstOrNull { it.titleId == candidate.titleId }
                combinedByEpisode[itemKey] = candidate.copy(
                    type = candidate.type.ifBlank { remoteForTitle?.type.orEmpty() },
                    year = candidate.year.ifBlank { remoteForTitle?.year.orEmpty() }
                )
            }
        }
        // Newest first. distinctBy keeps the most recent item per title, then at most 20 are kept.
        val resumable = combinedByEpisode.values
            .sortedByDescending { it.updatedAt }
            .distinctBy { it.titleId }
            .take(20)
        _state.value = _state.value.copy(progress = resumable)
    }

    private fun cloudProgressRecord(item: CloudProgressItem): ProgressRecord? {
        val title = item.content
        val completion = item.progress
        // Rejects a non-positive title id, a blank media key, finished items, under 8 seconds
        // watched and a non-positive duration.
        if (title.id <= 0 ||
            completion.mediaKey.isBlank() ||
            completion.completed ||
            completion.positionMs < 8_000L ||
            completion.durationMs <= 0L
        ) return null
        // An unparseable server timestamp becomes 0, so such an item sorts last and loses every
        // updatedAt comparison with a local record.
        return ProgressRecord(
            titleId = title.id,
            mediaKey = completion.mediaKey,
            titleFa = title.titleFa,
            titleEn = title.titleEn,
            poster = title.poster,
            backdrop = title.backdrop,
            logo = title.logo,
            type = title.type,
            year = title.year,
            season = completion.season,
            episode = completion.episode,
            positionMs = completion.positionMs,
            durationMs = completion.durationMs,
            updatedAt = serverTimestampMillis(completion.updatedAt) ?: 0L
        )
    }

    private suspend fun syncSavedTitles(data: AppScreenPayload, force: Boolean = false) {
        // Runs only for payloads with a saved_titles block. Errors other than cancellation are
        // ignored, leaving the savedTitles flow as it was.
        if (data.blocks.none { it.type == "saved_titles" }) return
        try {
            account.ensureSavedTitles(force)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }

    private suspend fun syncViewedStories(data: AppScreenPayload) {
        // Collects up to 100 distinct positive story ids across all blocks, in first-seen order.
        val storyIds = data.blocks.asSequence()
            .flatMap { it.stories.asSequence() }
            .map { it.id }
            .filter { it > 0 }
            .distinct()
            .take(100)
            .toList()
        // A payload without stories clears the viewed set.
        if (storyIds.isEmpty()) {
            _state.value = _state.value.copy(viewedStoryIds = emptySet())
            return
        }
        if (!account.isLoggedIn) return
        // A failed request counts as nothing viewed. The result is added to the ids already marked
        // locally, never replacing them.
        val viewed = runCatching { account.viewedStoryIds(storyIds) }.getOrDefault(emptySet())
        _state.value = _state.value.copy(viewedStoryIds = _state.value.viewedStoryIds + viewed)
    }
}
