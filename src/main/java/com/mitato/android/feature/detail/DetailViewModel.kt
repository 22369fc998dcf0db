/*
 * Backs the title detail screen. It reads a title id and an optional focus comment id from the
 * saved state, loads the title through the content repository, and exposes everything the screen
 * shows as one DetailUiState in a StateFlow. Nearly every action follows one pattern: check guard
 * flags in the current state, set a busy flag, launch a coroutine in viewModelScope, then copy the
 * result or a user message back into state and clear the flag. The liker, saver and commenter
 * lists page in 30 at a time and comments page in 20, each merged by id. Comment results are
 * dropped if the signed-in user changed while the request ran. Short feedback waits in the message
 * field until consumeMessage clears it.
 */
package com.mitato.android.feature.detail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.mitato.android.MitatoApplication
import com.mitato.android.core.auth.AuthSession
import com.mitato.android.core.data.CommentGifCatalog
import com.mitato.android.core.download.DownloadEnqueueRequest
import com.mitato.android.core.download.DownloadRecord
import com.mitato.android.core.model.CommentItem
import com.mitato.android.core.model.CommentReply
import com.mitato.android.core.model.CommentVoteResult
import com.mitato.android.core.model.MediaSource
import com.mitato.android.core.network.userMessage
import com.mitato.android.core.progress.PlaybackStateRecord
import com.mitato.android.core.settings.DownloadEngine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DetailViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {
    /**
     * The cast requires the app's Application class to be MitatoApplication, otherwise construction
     * throws.
     */
    private val container = (application as MitatoApplication).container
    /**
     * The repositories come from the shared container and are read once here; every call below
     * goes through these fields.
     */
    private val content = container.contentRepository
    private val media = container.mediaRepository
    private val notifications = container.notificationRepository
    private val account = container.accountRepository
    /**
     * A missing id falls back to 0, which loadDetail treats as invalid and reports as an error
     * without making any request.
     */
    private val titleId = savedStateHandle.get<Int>("titleId") ?: 0
    /**
     * 0 means no comment to focus. A positive id is sent with the first comment page only and
     * turns on hasFocusComment.
     */
    private val focusCommentId = savedStateHandle.get<Int>("commentId") ?: 0
    /**
     * It is internal, so any code in this module can write it. The UI is meant to read the
     * read-only state below.
     */
    internal val _state = MutableStateFlow(DetailUiState())
    val state: StateFlow<DetailUiState> = _state.asStateFlow()
    /**
     * It is passed straight through from the download repository, so every download is listed, not
     * only this title's; filtering is left to the reader.
     */
    val downloadRecords: StateFlow<List<DownloadRecord>> = container.downloadRepository.items
    /**
     * The upstream stays active for 5 seconds after the last subscriber leaves, so a quick
     * resubscribe, as on rotation, does not restart it. The initial value is an empty list.
     */
    val playbackStates: StateFlow<List<PlaybackStateRecord>> = container.progressRepository.playbackStates
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val session: StateFlow<AuthSession> = account.session
    /**
     * The catalog runs in viewModelScope and fetches gifs through content.commentGifs with
     * whatever page and page size it asks for.
     */
    val commentGifs = CommentGifCatalog(viewModelScope) { page, perPage -> content.commentGifs(page, perPage) }
    /**
     * Holds the running detail load, so a newer loadDetail can cancel the older one before it
     * writes state.
     */
    private var refreshJob: Job? = null

    val hasFocusComment: Boolean get() = focusCommentId > 0

    init {
        // distinctUntilChanged passes a value on only when it differs from the previous one, so
        // repeated session emissions for the same user reach the collector once.
        viewModelScope.launch {
            // Reload the title whenever the signed-in user changes.
            SessionUserIdFlow(session).distinctUntilChanged().collect(
                DetailResetCollector(this@DetailViewModel),
            )
        }
    }

    /**
     * Always asks the repository with force = true. The internal loadDetail lets code in this
     * module pass force = false instead.
     */
    fun refresh() = loadDetail(force = true)

    /**
     * The busy flag is set before the coroutine starts, and the earlier job is cancelled, so at
     * most one detail request writes state at a time.
     */
    internal fun loadDetail(force: Boolean) {
        if (titleId <= 0) {
            // Replaces the whole state rather than copying it, so no earlier detail stays on
            // screen beside the error.
            _state.value = DetailUiState(loading = false, error = "شناسه محتوا معتبر نیست")
            return
        }
        // copy keeps the current detail and sections visible while the new request runs; only
        // loading and error change.
        _state.value = _state.value.copy(
            loading = true,
            error = null,
        )
        // Cancelling matters because the older job could otherwise finish after this one and
        // overwrite newer data.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            // runCatching also catches CancellationException, so the failure branch rethrows it.
            // Without that, a load cancelled by a newer call would write an error over the newer
            // result.
            runCatching { content.detail(titleId, force = force) }
                .onSuccess { detail ->
                    media.invalidateEpisodeVersion(titleId, detail.mediaVersion)
                    // A fresh DetailUiState is built instead of a copy, so episodes, comments,
                    // user lists, downloads and pending messages reset whenever the detail
                    // reloads.
                    _state.value = DetailUiState(loading = false, detail = detail)
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // The failure path also builds a new state, so the detail shown before the
                    // reload is dropped along with everything else.
                    _state.value = DetailUiState(loading = false, error = throwable.userMessage("دریافت اطلاعات عنوان انجام نشد"))
                }
        }
    }

    /**
     * Runs only after a detail has loaded, only for titles whose type is "series" and which are
     * not coming soon, and only while no episode request is running.
     */
    fun loadEpisodes(season: Int = 0, force: Boolean = false) {
        val detail = _state.value.detail ?: return
        if (detail.isComingSoon || detail.type != "series" || _state.value.episodesLoading) return
        // Skips asking again for the season already shown unless forced. With selectedSeason 2, a
        // call for season 2 returns here; season 0 never returns at this check.
        if (!force && season > 0 && _state.value.episodes?.selectedSeason == season) return
        // Clears the previous episode error but keeps the episode list, so the old season stays
        // visible until the new one arrives.
        _state.value = _state.value.copy(episodesLoading = true, episodesError = null)
        viewModelScope.launch {
            runCatching { media.episodes(titleId, season, force) }
                .onSuccess { _state.value = _state.value.copy(episodes = it, episodesLoading = false) }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(episodesLoading = false, episodesError = throwable.userMessage("دریافت قسمت‌ها ناموفق بود"))
                }
        }
    }

    /**
     * Needs a loaded detail and a signed-in user; otherwise the method only sets a message and
     * sends no request.
     */
    fun toggleTitleNotifications() {
        val detail = _state.value.detail ?: return
        if (!account.isLoggedIn()) {
            _state.value = _state.value.copy(message = "لطفا وارد شوید")
            return
        }
        // The busy flag turns extra taps into no-ops until the request finishes.
        if (_state.value.notificationUpdating) return
        // The wanted value is the flip of what the detail shows when tapped. The server's reply,
        // not this value, decides the stored flag and the message.
        val requested = !detail.viewer.notifications
        _state.value = _state.value.copy(notificationUpdating = true)
        viewModelScope.launch {
            // On success the reply is written only if a detail is still present, and the message
            // depends on the returned subscribed flag.
            runCatching { notifications.setTitleSubscription(titleId, requested) }
                .onSuccess { subscription ->
                    _state.value.detail?.let { current ->
                        _state.value = _state.value.copy(
                            detail = current.copy(viewer = current.viewer.copy(notifications = subscription.subscribed)),
                            notificationUpdating = false,
                            message = if (subscription.subscribed) {
                                "اعلان‌های این عنوان فعال شد"
                            } else {
                                "اعلان‌های این عنوان غیرفعال شد"
                            },
                        )
                    }
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        notificationUpdating = false,
                        message = throwable.userMessage("تغییر وضعیت اعلان انجام نشد"),
                    )
                }
        }
    }

    /**
     * Uses the same sign-in and busy-flag guards as toggleTitleNotifications.
     */
    fun toggleFavorite() {
        val detail = _state.value.detail ?: return
        if (!account.isLoggedIn()) {
            _state.value = _state.value.copy(message = "لطفا وارد شوید")
            return
        }
        if (_state.value.favoriteUpdating) return
        // As with notifications, the flag stored afterwards comes from result.favorite, not from
        // this requested value.
        val requested = !detail.viewer.favorite
        _state.value = _state.value.copy(favoriteUpdating = true)
        viewModelScope.launch {
            // The repository takes the title as a card built from the detail, not just the id.
            runCatching { content.setFavorite(detail.asCard(), requested) }
                .onSuccess { result ->
                    _state.value.detail?.let { current ->
                        _state.value = _state.value.copy(
                            detail = current.copy(
                                interaction = current.interaction.copy(
                                    favoriteUserCount = result.favoriteUserCount,
                                    favoriteUsers = result.favoriteUsers,
                                ),
                                viewer = current.viewer.copy(favorite = result.favorite),
                            ),
                            favoriteUpdating = false,
                        )
                        // Marks the savers list stale, so the next loadSavers without force
                        // fetches again; saving or unsaving changes who is on that list.
                        _state.value = _state.value.copy(saversLoaded = false)
                    }
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        favoriteUpdating = false,
                        message = throwable.userMessage("ذخیره بوکمارک انجام نشد"),
                    )
                }
        }
    }

    /**
     * Applies the vote locally first so counts change at once, then sends it and replaces the
     * local numbers with the server's.
     */
    fun castVote(requestedVote: Int) {
        // Only 1 and -1 are accepted; any other value, including 0, is ignored. Clearing a vote
        // happens by repeating the current one.
        if (requestedVote !in setOf(1, -1)) return
        val current = _state.value
        val detail = current.detail ?: return
        if (current.voteUpdating) return
        val previousVote = detail.viewer.vote
        // Repeating the current vote clears it: previous 1 with request 1 gives 0, while previous
        // -1 with request 1 gives 1.
        val nextVote = if (previousVote == requestedVote) 0 else requestedVote
        // Negative counts from the server are treated as 0, so the arithmetic below never starts
        // below zero.
        val previousLikes = detail.interaction.likes.coerceAtLeast(0)
        val previousDislikes = detail.interaction.dislikes.coerceAtLeast(0)
        // The old vote is removed from its side and the new one added. With likes 10, dislikes 5,
        // previous vote 1 and request -1: likes = (10 - 1) + 0 = 9 and dislikes = 5 + 1 = 6.
        val rawLikes = (previousLikes - if (previousVote == 1) 1 else 0).coerceAtLeast(0) +
            if (nextVote == 1) 1 else 0
        val rawDislikes = (previousDislikes - if (previousVote == -1) 1 else 0).coerceAtLeast(0) +
            if (nextVote == -1) 1 else 0
        val total = rawLikes + rawDislikes
        // The percentage is the share of likes, truncated. Continuing the example, 900 / 15 = 60;
        // with a total of 0 it is 0 rather than a division by zero.
        val percent = if (total > 0) ((rawLikes * 100f) / total).toInt().coerceIn(0, 100) else 0
        // voteUpdating stays true until the reply arrives, and the guard above drops new votes
        // while it is set.
        _state.value = current.copy(
            detail = detail.copy(
                interaction = detail.interaction.copy(
                    likes = rawLikes,
                    dislikes = rawDislikes,
                    total = total,
                    percent = percent,
                ),
                viewer = detail.viewer.copy(vote = nextVote),
            ),
            voteUpdating = true,
        )
        // On failure, the detail captured before the local update is put back, which undoes the
        // local counts and vote.
        viewModelScope.launch {
            runCatching { content.setVote(titleId, nextVote) }
                .onSuccess { payload ->
                    val latest = _state.value.detail ?: detail
                    // Every count and the viewer's vote come from the server payload, so any gap
                    // between the local guess and the server disappears here.
                    _state.value = _state.value.copy(
                        detail = latest.copy(
                            interaction = latest.interaction.copy(
                                likes = payload.likes,
                                dislikes = payload.dislikes,
                                total = payload.total,
                                percent = payload.percent,
                                likeUserCount = payload.likeUserCount,
                                likeUsers = payload.likeUsers,
                            ),
                            viewer = latest.viewer.copy(vote = payload.vote),
                        ),
                        voteUpdating = false,
                    )
                    // Marks the likers list stale, since the vote may have added or removed the
                    // viewer from it.
                    _state.value = _state.value.copy(likersLoaded = false)
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        detail = detail,
                        voteUpdating = false,
                        message = throwable.userMessage("ثبت رأی انجام نشد"),
                    )
                }
        }
    }

    /**
     * Loads the first page of 30 likers and replaces the list. Later pages come from
     * loadMoreLikers.
     */
    fun loadLikers(force: Boolean = false) {
        val current = _state.value
        // A failed load also sets likersLoaded, so only force = true retries it. No request starts
        // while any likers load is running.
        if (current.likersLoading || current.likersLoadingMore || (!force && current.likersLoaded)) return
        _state.value = current.copy(likersLoading = true, likersError = null)
        viewModelScope.launch {
            runCatching { content.likers(titleId, page = 1, perPage = 30) }
                .onSuccess { (items, pagination) ->
                    val latest = _state.value
                    // distinctBy keeps the first entry of each id. The list ends when page >=
                    // pages: page 1 of 1 ends at once, and a reported pages of 0 also counts as
                    // ended.
                    _state.value = latest.copy(
                        likers = items.distinctBy { it.id },
                        likersLoaded = true,
                        likersLoading = false,
                        likersPage = pagination.page,
                        likersEndReached = pagination.page >= pagination.pages,
                        likersError = null,
                    )
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        likersLoaded = true,
                        likersLoading = false,
                        likersError = throwable.userMessage("دریافت پسندکنندگان انجام نشد"),
                    )
                }
        }
    }

    /**
     * Needs a finished first load and no load in flight, and does nothing once the last page is
     * reached.
     */
    fun loadMoreLikers() {
        val current = _state.value
        if (!current.likersLoaded || current.likersLoading || current.likersLoadingMore || current.likersEndReached) return
        // The next page follows the page number the server last reported, not a local counter.
        val nextPage = current.likersPage + 1
        _state.value = current.copy(likersLoadingMore = true)
        viewModelScope.launch {
            runCatching { content.likers(titleId, page = nextPage, perPage = 30) }
                .onSuccess { (items, pagination) ->
                    val latest = _state.value
                    // Appends to the list held now rather than the one read at the start, then
                    // drops repeated ids. This keeps the earlier copy when pages have shifted on
                    // the server.
                    _state.value = latest.copy(
                        likers = (latest.likers + items).distinctBy { it.id },
                        likersLoadingMore = false,
                        likersPage = pagination.page,
                        likersEndReached = pagination.page >= pagination.pages,
                    )
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        likersLoadingMore = false,
                        message = throwable.userMessage("دریافت ادامه پسندکنندگان انجام نشد"),
                    )
                }
        }
    }

    /**
     * Same flow as loadLikers for users who saved the title. toggleFavorite clears saversLoaded to
     * force a new fetch.
     */
    fun loadSavers(force: Boolean = false) {
        val current = _state.value
        if (current.saversLoading || current.saversLoadingMore || (!force && current.saversLoaded)) return
        _state.value = current.copy(saversLoading = true, saversError = null)
        viewModelScope.launch {
            runCatching { content.savers(titleId, page = 1, perPage = 30) }
                .onSuccess { (items, pagination) ->
                    _state.value = _state.value.copy(
                        savers = items.distinctBy { it.id },
                        saversLoaded = true,
                        saversLoading = false,
                        saversPage = pagination.page,
                        saversEndReached = pagination.page >= pagination.pages,
                        saversError = null,
                    )
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        saversLoaded = true,
                        saversLoading = false,
                        saversError = throwable.userMessage("دریافت کاربران ذخیره‌کننده انجام نشد"),
                    )
                }
        }
    }

    /**
     * Same paging as loadMoreLikers. Failures go to message and keep the savers already shown.
     */
    fun loadMoreSavers() {
        val current = _state.value
        if (!current.saversLoaded || current.saversLoading || current.saversLoadingMore || current.saversEndReached) return
        val nextPage = current.saversPage + 1
        _state.value = current.copy(saversLoadingMore = true)
        viewModelScope.launch {
            runCatching { content.savers(titleId, page = nextPage, perPage = 30) }
                .onSuccess { (items, pagination) ->
                    _state.value = _state.value.copy(
                        savers = (_state.value.savers + items).distinctBy { it.id },
                        saversLoadingMore = false,
                        saversPage = pagination.page,
                        saversEndReached = pagination.page >= pagination.pages,
                    )
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        saversLoadingMore = false,
                        message = throwable.userMessage("دریافت ادامه کاربران ذخیره‌کننده انجام نشد"),
                    )
                }
        }
    }

    /**
     * Same flow as loadLikers for users who commented. submitComment reloads it only if it was
     * already loaded.
     */
    fun loadCommenters(force: Boolean = false) {
        val current = _state.value
        if (current.commentersLoading || current.commentersLoadingMore || (!force && current.commentersLoaded)) return
        _state.value = current.copy(commentersLoading = true, commentersError = null)
        viewModelScope.launch {
            runCatching { content.commenters(titleId, page = 1, perPage = 30) }
                .onSuccess { (items, pagination) ->
                    _state.value = _state.value.copy(
                        commenters = items.distinctBy { it.id },
                        commentersLoaded = true,
                        commentersLoading = false,
                        commentersPage = pagination.page,
                        commentersEndReached = pagination.page >= pagination.pages,
                        commentersError = null,
                    )
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        commentersLoaded = true,
                        commentersLoading = false,
                        commentersError = throwable.userMessage("دریافت کاربران دیدگاه‌گذار انجام نشد"),
                    )
                }
        }
    }

    /**
     * Same paging as loadMoreLikers applied to commenters.
     */
    fun loadMoreCommenters() {
        val current = _state.value
        if (!current.commentersLoaded || current.commentersLoading || current.commentersLoadingMore || current.commentersEndReached) return
        val nextPage = current.commentersPage + 1
        _state.value = current.copy(commentersLoadingMore = true)
        viewModelScope.launch {
            runCatching { content.commenters(titleId, page = nextPage, perPage = 30) }
                .onSuccess { (items, pagination) ->
                    _state.value = _state.value.copy(
                        commenters = (_state.value.commenters + items).distinctBy { it.id },
                        commentersLoadingMore = false,
                        commentersPage = pagination.page,
                        commentersEndReached = pagination.page >= pagination.pages,
                    )
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        commentersLoadingMore = false,
                        message = throwable.userMessage("دریافت ادامه کاربران دیدگاه‌گذار انجام نشد"),
                    )
                }
        }
    }

    /**
     * A non-null comments payload counts as loaded, so without force this runs once. It also
     * returns early while any comment load is running.
     */
    fun loadComments(force: Boolean = false) {
        val current = _state.value
        if (current.commentsLoading || current.commentsLoadingMore || (!force && current.comments != null)) return
        _state.value = current.copy(commentsLoading = true, commentsError = null)
        // Captures the user at request time so the reply can be checked against the session when
        // it arrives.
        val requestUserId = session.value.user?.id
        viewModelScope.launch {
            // Only the first page carries the focus comment id, so the server can work that
            // comment into this page.
            runCatching { content.comments(titleId, page = 1, perPage = 20, commentId = focusCommentId) }
                .onSuccess { payload ->
                    if (session.value.user?.id == requestUserId) {
                        // Written only if the session user still matches the captured one.
                        // Otherwise the reply, made for a different user, is dropped without
                        // touching state.
                        _state.value = _state.value.copy(
                            comments = payload,
                            commentsLoading = false,
                            commentsPage = payload.pagination.page,
                            commentsEndReached = payload.pagination.page >= payload.pagination.pages,
                            message = if (focusCommentId > 0 && payload.focusCommentId == 0) {
                                "این دیدگاه حذف شده یا در دسترس شما نیست."
                            } else {
                                // When a focus id was asked for but the payload reports
                                // focusCommentId 0, the unavailable-comment message replaces this.
                                // Otherwise the current message is read at write time, so one set
                                // during the load is kept.
                                _state.value.message
                            },
                        )
                    }
                }
                .onFailure { throwable ->
                    if (session.value.user?.id == requestUserId) {
                        _state.value = _state.value.copy(
                            commentsLoading = false,
                            commentsError = throwable.userMessage("دریافت دیدگاه‌ها ناموفق بود"),
                        )
                    }
                }
        }
    }

    /**
     * Needs a first page in state and no load in flight, and stops once the end is reached.
     */
    fun loadMoreComments() {
        val current = _state.value
        val currentComments = current.comments ?: return
        if (current.commentsLoading || current.commentsLoadingMore || current.commentsEndReached) return
        val nextPage = current.commentsPage + 1
        _state.value = current.copy(commentsLoadingMore = true)
        // Like loadComments, the reply is applied only if the same user is still signed in.
        val requestUserId = session.value.user?.id
        viewModelScope.launch {
            // Later pages are requested without the focus comment id.
            runCatching { content.comments(titleId, page = nextPage, perPage = 20) }
                .onSuccess { payload ->
                    if (session.value.user?.id == requestUserId) {
                        // New items merge onto the comments shown now, so votes and posts made
                        // while the page loaded stay, and duplicates across shifted pages are
                        // dropped by id.
                        val merged = ((_state.value.comments ?: currentComments).items + payload.items).distinctBy { it.id }
                        // Keeps the new payload's other fields and pagination but swaps in the
                        // merged items.
                        _state.value = _state.value.copy(
                            comments = payload.copy(items = merged),
                            commentsLoadingMore = false,
                            commentsPage = payload.pagination.page,
                            commentsEndReached = payload.pagination.page >= payload.pagination.pages,
                        )
                    }
                }
                .onFailure { throwable ->
                    if (session.value.user?.id == requestUserId) {
                        _state.value = _state.value.copy(
                            commentsLoadingMore = false,
                            message = throwable.userMessage("دریافت ادامه دیدگاه‌ها انجام نشد"),
                        )
                    }
                }
        }
    }

    /**
     * The checks run in a fixed order: a detail must be loaded, the user signed in, the rating
     * valid, the text long enough, and no other submit in flight. Each failure after the first
     * sets a message and sends nothing.
     */
    fun submitComment(
        contentText: String,
        spoiler: Boolean = false,
        gifId: Int = 0,
        parentId: Int = 0,
        rating: Double = 0.0,
    ) {
        if (_state.value.detail == null) return
        if (!account.isLoggedIn()) {
            _state.value = _state.value.copy(message = "لطفا وارد شوید")
            return
        }
        val cleanText = contentText.trim()
        // The rating must lie in 0.5..5.0 inclusive. The default of 0.0 always stops here, so no
        // comment is sent without a rating.
        if (rating !in 0.5..5.0) {
            _state.value = _state.value.copy(message = "برای ارسال دیدگاه امتیاز دهید")
            return
        }
        // Length is measured after trimming, and a gif alone is enough. Text "a" with gifId 7
        // passes; text "a" with gifId 0 is refused.
        if (cleanText.length < 2 && gifId <= 0) {
            _state.value = _state.value.copy(message = "متن دیدگاه خیلی کوتاه است")
            return
        }
        // This check comes after validation, so an invalid second tap still shows its message
        // while a post is running.
        if (_state.value.commentSubmitting) return
        _state.value = _state.value.copy(commentSubmitting = true)
        val requestUserId = session.value.user?.id
        viewModelScope.launch {
            runCatching { content.addComment(titleId, cleanText, parentId, spoiler, gifId, rating) }
                .onSuccess { result ->
                    if (session.value.user?.id == requestUserId) {
                        // Only the comment counts and commenter users in the detail are updated
                        // from the result. Bumping commentComposerVersion gives the UI a changed
                        // value after each successful post.
                        _state.value = _state.value.copy(
                            detail = _state.value.detail?.let { current ->
                                current.copy(
                                    interaction = current.interaction.copy(
                                        comments = result.comments,
                                        commentUserCount = result.commentUserCount,
                                        commentUsers = result.commentUsers,
                                    ),
                                )
                            },
                            commentSubmitting = false,
                            message = if (result.approved) "دیدگاه شما ثبت شد" else "دیدگاه شما ثبت شد و پس از تایید نمایش داده می‌شود",
                            commentComposerVersion = _state.value.commentComposerVersion + 1,
                        )
                        // Reloads the first comment page, which returns without reloading if
                        // another comment load is already running.
                        loadComments(force = true)
                        // The commenter list is refreshed only if it was loaded before; otherwise
                        // it will load fresh when first opened.
                        if (_state.value.commentersLoaded) loadCommenters(force = true)
                    }
                }
                .onFailure { throwable ->
                    if (session.value.user?.id == requestUserId) {
                        _state.value = _state.value.copy(
                            commentSubmitting = false,
                            message = throwable.userMessage("ثبت دیدگاه انجام نشد"),
                        )
                    }
                }
        }
    }

    /**
     * Unlike castVote nothing changes locally first: counts change only when the server replies,
     * and a failure just sets a message.
     */
    fun voteComment(commentId: Int, requestedVote: Int) {
        if (requestedVote !in setOf(1, -1)) return
        val current = _state.value
        if (current.detail == null) return
        if (!account.isLoggedIn()) {
            _state.value = current.copy(message = "لطفا وارد شوید")
            return
        }
        // Non-positive ids are ignored. A comment already in the in-flight set cannot be voted
        // again until its request ends, while other comments can vote at the same time.
        if (commentId <= 0 || commentId in current.commentVoteUpdatingIds) return
        // The server takes the vote as a word, with 1 mapped to "like" and -1 to "dislike".
        val vote = if (requestedVote > 0) "like" else "dislike"
        _state.value = current.copy(
            commentVoteUpdatingIds = current.commentVoteUpdatingIds + commentId,
        )
        viewModelScope.launch {
            runCatching { content.voteComment(commentId, vote) }
                .onSuccess { result ->
                    val updatedComments = _state.value.comments?.let { comments ->
                        comments.copy(items = comments.items.map { it.withVote(result) })
                    }
                    // The id leaves the in-flight set on both success and failure, so the comment
                    // can be voted again either way.
                    _state.value = _state.value.copy(
                        comments = updatedComments,
                        commentVoteUpdatingIds = _state.value.commentVoteUpdatingIds - commentId,
                    )
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        commentVoteUpdatingIds = _state.value.commentVoteUpdatingIds - commentId,
                        message = throwable.userMessage("ثبت رأی دیدگاه انجام نشد"),
                    )
                }
        }
    }

    /**
     * Walks top-level comments and their replies to find the one matching result.commentId, then
     * replaces its likes, dislikes and viewer vote.
     */
    private fun CommentItem.withVote(result: CommentVoteResult): CommentItem = if (id == result.commentId) {
        copy(likes = result.likes, dislikes = result.dislikes, viewerVote = result.viewerVote)
    } else {
        val updatedReplies = replies.map { it.withVote(result) }
        // If no reply changed, the same instance is returned, so comments the vote did not touch
        // stay the same objects.
        if (updatedReplies == replies) this else copy(replies = updatedReplies)
    }

    /**
     * Replies are matched by id only; this does not search any deeper.
     */
    private fun CommentReply.withVote(result: CommentVoteResult): CommentReply = if (id == result.commentId) {
        copy(likes = result.likes, dislikes = result.dislikes, viewerVote = result.viewerVote)
    } else {
        this
    }

    /**
     * The old payload is cleared first, so the UI never shows links from an earlier season or
     * episode while new ones load. A second call is ignored while a request runs.
     */
    fun requestDownloads(season: Int? = null, episode: Double? = null) {
        if (_state.value.downloadsLoading) return
        _state.value = _state.value.copy(downloads = null, downloadsLoading = true)
        viewModelScope.launch {
            runCatching { media.downloads(titleId, season, episode) }
                .onSuccess { payload ->
                    _state.value = _state.value.copy(
                        downloads = payload,
                        downloadsLoading = false,
                    )
                    // An empty payload is still stored and also gets a message, so the UI can tell
                    // no links apart from a failed request.
                    if (payload.items.isEmpty()) {
                        _state.value = _state.value.copy(message = "لینک دانلودی برای این مورد ثبت نشده است")
                    }
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        downloadsLoading = false,
                        message = throwable.userMessage("دریافت لینک‌های دانلود ناموفق بود"),
                    )
                }
        }
    }

    fun clearDownloads() {
        _state.value = _state.value.copy(downloads = null)
    }

    /**
     * Each download action launches its repository call in viewModelScope and writes nothing to
     * state; progress arrives through downloadRecords.
     */
    fun pauseDownload(id: String) {
        viewModelScope.launch { container.downloadRepository.pause(id) }
    }

    fun resumeDownload(id: String) {
        viewModelScope.launch { container.downloadRepository.resume(id) }
    }

    fun cancelDownload(id: String) {
        viewModelScope.launch { container.downloadRepository.delete(id) }
    }

    /**
     * Works out which media key, season, episode and variant the chosen source belongs to by
     * searching the current downloads payload, then queues it with the title's metadata.
     */
    fun download(source: MediaSource, label: String) {
        data class Match(
            val mediaKey: String,
            val season: Int,
            val episode: Double,
            val variant: String,
        )

        // A source with a non-blank id matches by id; any source also matches when its URL is
        // equal.
        fun sourceMatches(candidate: MediaSource): Boolean =
            (source.id.isNotBlank() && candidate.id == source.id) || candidate.url == source.url

        // Browser-action sources are never queued; the method only sets a message.
        if (source.isBrowserAction()) {
            _state.value = _state.value.copy(message = "این لینک در مرورگر باز می‌شود")
            return
        }
        val detail = _state.value.detail ?: return
        val downloadsPayload = _state.value.downloads
        // The label decides the wanted variant. The first keyword is checked first, so a label
        // containing both maps to "dub"; a label with neither leaves the variant open.
        val targetVariant = when {
            label.contains("دوبله", ignoreCase = true) -> "dub"
            label.contains("زیرنویس", ignoreCase = true) -> "sub"
            else -> ""
        }
        // First pass: for each item, use the item itself if it holds the source and its variant
        // fits the target, or else a matching entry in its variants list. Second pass, only if the
        // first finds nothing: take the first variant holding the source, whatever its id, and
        // label it with the target if one was set.
        val activeDownload = downloadsPayload?.items.orEmpty().firstNotNullOfOrNull { item ->
            if (item.sources.any { sourceMatches(it) }) {
                // A blank item variant is treated as "original", so a target of "" accepts it and
                // a target of "sub" does not.
                val itemVariant = item.variant.ifBlank { "original" }
                // When the item's own variant fails the target, the loop falls through to its
                // variants list instead of skipping the item.
                if (targetVariant.isBlank() || targetVariant == itemVariant) {
                    return@firstNotNullOfOrNull Match(
                        mediaKey = item.mediaKey,
                        season = item.season ?: 0,
                        episode = item.episode ?: 0.0,
                        variant = itemVariant,
                    )
                }
            }
            (if (targetVariant.isNotBlank()) item.variants.sortedBy { variant -> if (variant.id == targetVariant) 0 else 1 } else item.variants)
                .firstNotNullOfOrNull { variant ->
                    variant.sources.any { sourceMatches(it) }.takeIf { it && (targetVariant.isBlank() || variant.id == targetVariant) }
                        ?.let {
                            // When a target is set, variants are sorted so the one with that id is
                            // tried first, and only that id can match in this pass.
                            Match(
                                mediaKey = item.mediaKey,
                                season = item.season ?: 0,
                                episode = item.episode ?: 0.0,
                                variant = variant.id.ifBlank { "original" },
                            )
                        }
                }
        } ?: downloadsPayload?.items.orEmpty().firstNotNullOfOrNull { item ->
            item.variants.firstOrNull { variant -> variant.sources.any { sourceMatches(it) } }?.let { variant ->
                Match(
                    mediaKey = item.mediaKey,
                    season = item.season ?: 0,
                    episode = item.episode ?: 0.0,
                    variant = targetVariant.ifBlank { variant.id }.ifBlank { "original" },
                )
            }
        }
        // With no match, movies use the key "movie" and other types a blank key, with season 0,
        // episode 0.0 and the target or "original" variant.
        val match = activeDownload ?: Match(
            mediaKey = if (detail.type == "movie") "movie" else "",
            season = 0,
            episode = 0.0,
            variant = targetVariant.ifBlank { "original" },
        )
        viewModelScope.launch {
            runCatching {
                // The repository reports which download engine took the request, and the message
                // depends on whether it was ADM.
                container.downloadRepository.start(
                DownloadEnqueueRequest(
                    titleId = detail.id,
                    mediaKey = match.mediaKey,
                    season = match.season,
                    episode = match.episode,
                    variant = match.variant,
                    titleFa = detail.titleFa,
                    titleEn = detail.titleEn,
                    year = detail.year,
                    posterUrl = detail.poster,
                    backdropUrl = detail.backdrop,
                    contentType = detail.type,
                    source = source,
                ),
                )
            }.onSuccess { engine ->
                _state.value = _state.value.copy(
                    message = if (engine == DownloadEngine.ADM) "لینک دانلود به ADM ارسال شد" else "دانلود به صف اضافه شد",
                )
            }.onFailure { throwable ->
                _state.value = _state.value.copy(message = throwable.userMessage("شروع دانلود ناموفق بود"))
            }
        }
    }

    /**
     * Called once a message has been shown, so the same message is not shown again.
     */
    fun consumeMessage() {
        _state.value = _state.value.copy(message = null)
    }

}
