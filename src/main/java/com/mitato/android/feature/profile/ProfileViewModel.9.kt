/*
 * ProfileViewModel fetches a logged-in user's comments and lists page by page through
 * AccountRepository and merges the results into a single ProfileUiState held in a
 * MutableStateFlow. Each loader reads a snapshot and returns early if any guard flag is set. It
 * then sets a loading flag synchronously and launches a coroutine in viewModelScope, whose success
 * or failure branch clears that flag again. loadMoreLists can only proceed after a successful
 * loadLists has set listsLoaded.
 */
package com.mitato.android.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.core.account.AccountRepository
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val account = AccountRepository(application)

    private val _state = MutableStateFlow(ProfileUiState())
    private val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    fun loadMoreComments() {
        val snapshot = _state.value
        // Setting commentsLoadingMore before the launch makes this guard drop repeated calls while
        // a page is in flight.
        if (!snapshot.session.loggedIn || !snapshot.commentsLoaded || snapshot.commentsLoading || snapshot.commentsLoadingMore || snapshot.commentsEndReached) return
        // With commentsPage at 2, this requests page 3.
        val nextPage = snapshot.commentsPage + 1
        _state.update { it.copy(commentsLoadingMore = true) }
        viewModelScope.launch {
            // On success the new page is appended and distinctBy keeps the first copy of each id,
            // so items that shift between pages are not duplicated. The end is reached when the
            // returned page is at least pages, for example page 3 of 3.
            runCatching { account.comments(page = nextPage) }
                .onSuccess { (comments, pagination) ->
                    _state.update { current ->
                        current.copy(
                            comments = (current.comments + comments).distinctBy { it.id },
                            commentsPage = pagination.page,
                            commentsEndReached = pagination.page >= pagination.pages,
                            commentsLoadingMore = false,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // commentsPage is left unchanged on failure, so the next call retries the
                        // same page. The error goes to the shared errorMessage.
                        it.copy(
                            commentsLoadingMore = false,
                            errorMessage = error.userMessage("دریافت ادامه دیدگاه‌ها انجام نشد"),
                        )
                    }
                }
        }
    }

    fun loadLists(force: Boolean = false) {
        val snapshot = _state.value
        // force only skips the listsLoaded check. A load that is already running still blocks this
        // call.
        if (!snapshot.session.loggedIn || snapshot.listsLoading || snapshot.listsLoadingMore || (!force && snapshot.listsLoaded)) return
        // Clearing listsError hides a stale message while the retry runs.
        _state.update { it.copy(listsLoading = true, listsError = null) }
        viewModelScope.launch {
            // This always fetches page 1 and replaces the lists instead of appending, which resets
            // listsPage and listsEndReached.
            runCatching { account.userLists(page = 1) }
                .onSuccess { (lists, pagination) ->
                    _state.update {
                        it.copy(
                            lists = lists.distinctBy { list -> list.id },
                            listsPage = pagination.page,
                            listsEndReached = pagination.page >= pagination.pages,
                            listsLoaded = true,
                            listsLoading = false,
                            listsError = null,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // listsLoaded keeps its previous value on failure, so after a failed first
                        // load loadMoreLists stays blocked until a later successful loadLists.
                        it.copy(
                            listsLoading = false,
                            listsError = error.userMessage("دریافت لیست‌ها انجام نشد"),
                        )
                    }
                }
        }
    }

    fun loadMoreLists() {
        val snapshot = _state.value
        // This uses the same guard pattern as loadMoreComments, with listsLoadingMore as the
        // in-flight flag.
        if (!snapshot.session.loggedIn || !snapshot.listsLoaded || snapshot.listsLoading || snapshot.listsLoadingMore || snapshot.listsEndReached) return
        val nextPage = snapshot.listsPage + 1
        _state.update { it.copy(listsLoadingMore = true) }
        viewModelScope.launch {
            runCatching { account.userLists(page = nextPage) }
                .onSuccess { (lists, pagination) ->
                    _state.update {
                        it.copy(
                            lists = (it.lists + lists).distinctBy { list -> list.id },
                            listsPage = pagination.page,
                            listsEndReached = pagination.page >= pagination.pages,
                            listsLoadingMore = false,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // Unlike loadLists, a failure here reports through errorMessage rather
                        // than listsError and leaves listsPage unchanged.
                        it.copy(
                            listsLoadingMore = false,
                            errorMessage = error.userMessage("دریافت ادامه لیست‌ها انجام نشد"),
                        )
                    }
                }
        }
    }
}
