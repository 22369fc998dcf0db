/*
 * Backs a screen that shows one public user list by id, along with its vote counts and a paged
 * comment thread. The id, an optional comment to focus and an open-comments flag come from the
 * SavedStateHandle. All screen data lives in one PublicUserListUiState flow, and each action
 * replaces it with a copy. Every repository call runs in viewModelScope. Comment work records the
 * user id at launch and drops any result if the signed-in user has changed. Whenever the signed-in
 * user id changes, the whole state is rebuilt and the list is fetched again.
 */
package com.mitato.android.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.mitato.android.AppContainer
import com.mitato.android.MitatoApplication
import com.mitato.android.core.account.AccountRepository
import com.mitato.android.core.auth.AuthSession
import com.mitato.android.core.data.CommentGifCatalog
import com.mitato.android.core.data.ContentRepository
import com.mitato.android.core.network.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class PublicUserListViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException unless the Application instance is a MitatoApplication.
     */
    private val container: AppContainer = (application as MitatoApplication).container
    private val content: ContentRepository = container.contentRepository
    private val account: AccountRepository = container.accountRepository

    val session: StateFlow<AuthSession> = account.session
    val commentGifs = CommentGifCatalog(viewModelScope, content::commentGifs)
    /**
     * A missing id falls back to 0, which refresh rejects as invalid.
     */
    private val listId = savedStateHandle.get<Int>("listId") ?: 0
    /**
     * Negative ids are clamped to 0, and 0 means no comment is focused.
     */
    val focusCommentId = (savedStateHandle.get<Int>("commentId") ?: 0).coerceAtLeast(0)
    /**
     * A focus comment opens the thread even if the flag is absent. For example, commentId 42 with
     * no openComments flag gives true.
     */
    val openCommentsInitially = savedStateHandle.get<Boolean>("openComments") == true || focusCommentId > 0

    private val _state = MutableStateFlow(PublicUserListUiState())
    val state = _state.asStateFlow()

    private var refreshJob: Job? = null

    init {
        // Reload everything whenever the signed-in user changes.
        viewModelScope.launch {
            // Logged-out sessions, and sessions with no user, both map to 0. StateFlow emits its
            // current value on collect, so this block also performs the first load.
            // distinctUntilChanged skips session updates that keep the same id.
            session.map { it.user?.id.takeIf { id -> it.loggedIn && id != null } ?: 0 }
                .distinctUntilChanged()
                .collect {
                    // Both the GIF catalog and the UI state are cleared before refresh, so nothing
                    // from the previous user survives.
                    commentGifs.reset()
                    _state.value = PublicUserListUiState()
                    refresh()
                }
        }
    }

    fun refresh() {
        // Replaces the whole state, not a copy, so an existing list or comments are discarded.
        if (listId <= 0) {
            _state.value = PublicUserListUiState(loading = false, error = "شناسه لیست معتبر نیست")
            return
        }
        _state.value = _state.value.copy(loading = true, error = null)
        // Cancelling the previous job ensures that only the newest fetch can write its result.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            // runCatching also catches coroutine cancellation. The failure branch rethrows it so
            // that a cancelled refresh is never shown as an error.
            runCatching { content.publicUserList(listId) }
                .onSuccess { list ->
                    _state.value = _state.value.copy(loading = false, list = list, error = null)
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    _state.value = _state.value.copy(
                        loading = false,
                        error = error.userMessage("دریافت لیست انجام نشد"),
                    )
                }
        }
    }

    /**
     * requested is -1, 0 or 1. The server's reply, not next, decides the stored vote and the
     * counts.
     */
    fun castVote(requested: Int) {
        val current = _state.value.list ?: return
        // Only one vote request may be in flight, and any value outside -1..1 is ignored.
        if (_state.value.voteUpdating || requested !in -1..1) return
        // Repeating the current vote clears it.
        val next = if (current.viewer.vote == requested) 0 else requested
        _state.value = _state.value.copy(voteUpdating = true)
        viewModelScope.launch {
            runCatching { content.voteUserList(listId, next) }
                .onSuccess { result ->
                    val latest = _state.value.list ?: current
                    _state.value = _state.value.copy(
                        voteUpdating = false,
                        list = latest.copy(
                            interaction = latest.interaction.copy(
                                likes = result.likes,
                                dislikes = result.dislikes,
                                total = result.total,
                                percent = result.percent,
                                comments = result.comments,
                            ),
                            viewer = latest.viewer.copy(vote = result.vote),
                        ),
                    )
                }.onFailure { error ->
                    _state.value = _state.value.copy(
                        voteUpdating = false,
                        commentMessage = error.userMessage("ثبت رأی انجام نشد"),
                    )
                }
        }
    }

    /**
     * Loads page 1 of the comments. Unless force is set, it runs only when no comments have been
     * loaded yet.
     */
    fun loadComments(force: Boolean = false) {
        val current = _state.value
        // Never overlaps a first-page load or a next-page load.
        if (current.commentsLoading || current.commentsLoadingMore) return
        if (!force && current.comments != null) return
        // Resets paging so the following page request starts again from page 2.
        _state.value = current.copy(commentsLoading = true, commentsPage = 1, commentsEndReached = false, commentsError = null)
        val userId = session.value.user?.id
        viewModelScope.launch {
            // Only the first page sends focusCommentId, at 20 per page.
            runCatching { content.userListComments(listId, page = 1, perPage = 20, commentId = focusCommentId) }
                .onSuccess { page ->
                    // Drop the response if the user changed while it was loading.
                    if (session.value.user?.id != userId) return@launch
                    _state.value = _state.value.copy(
                        commentsLoading = false,
                        comments = page,
                        commentsPage = page.pagination.page,
                        commentsEndReached = page.pagination.page >= page.pagination.pages,
                    )
                }.onFailure { error ->
                    if (session.value.user?.id != userId) return@launch
                    _state.value = _state.value.copy(
                        commentsLoading = false,
                        commentsError = error.userMessage("دریافت دیدگاه‌ها انجام نشد"),
                    )
                }
        }
    }

    /**
     * Does nothing until loadComments has produced a first page, and does nothing after the last
     * page.
     */
    fun loadMoreComments() {
        val current = _state.value
        val page = current.comments ?: return
        if (current.commentsLoading || current.commentsLoadingMore || current.commentsEndReached) return
        // commentsPage comes from the server's last reply. For example, after page 2 this requests
        // page 3.
        val nextPage = current.commentsPage + 1
        _state.value = current.copy(commentsLoadingMore = true, commentsError = null)
        val userId = session.value.user?.id
        viewModelScope.launch {
            // Reuses the page size the server reported for the loaded comments.
            runCatching { content.userListComments(listId, page = nextPage, perPage = page.pagination.perPage) }
                .onSuccess { incoming ->
                    if (session.value.user?.id != userId) return@launch
                    // Takes pagination from the new page and appends its items after those already
                    // in state.
                    val combined = incoming.copy(
                        items = (_state.value.comments ?: page).items + incoming.items,
                    )
                    _state.value = _state.value.copy(
                        commentsLoadingMore = false,
                        comments = combined,
                        commentsPage = incoming.pagination.page,
                        commentsEndReached = incoming.pagination.page >= incoming.pagination.pages,
                    )
                }.onFailure { error ->
                    if (session.value.user?.id != userId) return@launch
                    _state.value = _state.value.copy(
                        commentsLoadingMore = false,
                        commentsError = error.userMessage("دریافت دیدگاه‌های بیشتر انجام نشد"),
                    )
                }
        }
    }

    /**
     * Text is trimmed before sending and before the length check.
     */
    fun submitComment(text: String, gifId: Int) {
        val clean = text.trim()
        val current = _state.value
        // Ignores the call while a submit is running. Also ignores text shorter than two
        // characters when no GIF is attached. For example, "a" with gifId 0 is dropped, but "a"
        // with gifId 5 is sent.
        if (current.commentSubmitting || (clean.length < 2 && gifId <= 0)) return
        if (!account.isLoggedIn) {
            _state.value = current.copy(commentMessage = "برای ثبت دیدگاه وارد حساب کاربری شوید")
            return
        }
        _state.value = current.copy(commentSubmitting = true, commentMessage = null)
        val userId = session.value.user?.id
        viewModelScope.launch {
            runCatching { content.addUserListComment(listId, clean, gifId = gifId) }
                .onSuccess { created ->
                    if (session.value.user?.id != userId) return@launch
                    val latest = _state.value
                    val list = latest.list
                    _state.value = latest.copy(
                        commentSubmitting = false,
                        composerVersion = latest.composerVersion + 1,
                        list = list?.copy(interaction = list.interaction.copy(comments = created.comments)),
                        commentMessage = if (created.approved) "دیدگاه ثبت شد" else "دیدگاه برای بررسی ارسال شد",
                    )
                    // Reloads the thread from page 1. If a comment load is already running,
                    // loadComments returns at once and no reload happens.
                    loadComments(force = true)
                }.onFailure { error ->
                    if (session.value.user?.id != userId) return@launch
                    _state.value = _state.value.copy(
                        commentSubmitting = false,
                        commentMessage = error.userMessage("ثبت دیدگاه انجام نشد"),
                    )
                }
        }
    }

    /**
     * Clears only commentMessage, which is shared by the comment and vote feedback paths.
     */
    fun clearMessage() {
        _state.value = _state.value.copy(commentMessage = null)
    }
}
