/*
 * Keeps the profile screen's favorites and comments lists in one observable state and fills them
 * page by page from the account repository. Each public method reads a snapshot of the state. It
 * returns early when the user is logged out or a load is already running, sets a loading flag, and
 * launches a coroutine. That coroutine writes the success or failure back through an atomic
 * update. Favorites results are applied only while the session generation still matches the one
 * captured when the call began.
 */
package com.mitato.android.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.core.account.AccountRepository
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The repository is taken from the app-wide graph once, when the view model is created.
     */
    private val account: AccountRepository = AppGraph.of(app).account
    private val _state = MutableStateFlow(ProfileUiState())
    /**
     * This is the read-only view for the UI; only this class writes through _state.
     */
    val state: StateFlow<ProfileUiState> = _state

    fun loadFavorites(force: Boolean = false) {
        val snapshot = _state.value
        // A logged-out session or any favorites load in flight makes the call a no-op, so two
        // favorites requests never overlap.
        if (!snapshot.session.loggedIn || snapshot.favoritesLoading || snapshot.favoritesLoadingMore) return
        // Without force, an already loaded list is kept; force=true fetches page 1 again and
        // replaces the list.
        if (!force && snapshot.favoritesLoaded) return

        _state.update {
            it.copy(
                favoritesLoading = true,
                favoritesError = null,
            )
        }
        viewModelScope.launch {
            runCatching { account.favorites(page = 1) }
                .onSuccess { (items, meta) ->
                    _state.update { current ->
                        // Results from an earlier session are dropped.
                        if (current.session.generation != snapshot.session.generation) return@update current
                        // Duplicate ids within the page collapse to their first occurrence.
                        val favorites = items.distinctBy { it.id }
                        current.copy(
                            favoritesLoading = false,
                            favoritesLoaded = true,
                            favorites = favorites,
                            favoritesPage = meta.page,
                            favoritesEndReached = meta.page >= meta.pages,
                            favoritesError = null,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // A failure from an earlier session also leaves the state untouched, so
                        // its error never shows under the current session.
                        if (it.session.generation != snapshot.session.generation) return@update it
                        it.copy(
                            favoritesLoading = false,
                            favoritesError = userMessage(error, "دریافت ذخیره‌شده‌ها انجام نشد"),
                        )
                    }
                }
        }
    }

    fun loadMoreFavorites() {
        val snapshot = _state.value
        // Paging needs a loaded first page and stops once the end is reached, so page numbers
        // always continue from favoritesPage.
        if (!snapshot.session.loggedIn || !snapshot.favoritesLoaded || snapshot.favoritesLoading || snapshot.favoritesLoadingMore || snapshot.favoritesEndReached) return
        // The next page comes from the snapshot, e.g. favoritesPage 2 requests page 3.
        val page = snapshot.favoritesPage + 1
        _state.update { it.copy(favoritesLoadingMore = true) }
        viewModelScope.launch {
            runCatching { account.favorites(page = page) }
                .onSuccess { (items, meta) ->
                    _state.update { current ->
                        if (current.session.generation != snapshot.session.generation) return@update current
                        // New items are appended and deduplicated across the whole list, so an
                        // item already shown from an earlier page keeps its first position.
                        current.copy(
                            favoritesLoadingMore = false,
                            favorites = (current.favorites + items).distinctBy { it.id },
                            favoritesPage = meta.page,
                            favoritesEndReached = meta.page >= meta.pages,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        if (it.session.generation != snapshot.session.generation) return@update it
                        // A paging error goes to loadMoreError, leaving favoritesError and the
                        // already loaded items unchanged.
                        it.copy(
                            favoritesLoadingMore = false,
                            loadMoreError = userMessage(error, "دریافت ادامه ذخیره‌شده‌ها انجام نشد"),
                        )
                    }
                }
        }
    }

    fun loadComments(force: Boolean = false) {
        val snapshot = _state.value
        // Same guard as for favorites: a logged-out session or a comments load in flight returns
        // at once.
        if (!snapshot.session.loggedIn || snapshot.commentsLoading || snapshot.commentsLoadingMore) return
        if (!force && snapshot.commentsLoaded) return

        _state.update {
            it.copy(
                commentsLoading = true,
                commentsError = null,
            )
        }
        viewModelScope.launch {
            runCatching { account.comments(page = 1) }
                .onSuccess { (items, meta) ->
                    _state.update { current ->
                        val comments = items
                            .distinctBy { it.id }
                        // Page 1 replaces the comments list and marks it loaded;
                        // commentsEndReached uses the same page-against-pages test.
                        current.copy(
                            commentsLoading = false,
                            commentsLoaded = true,
                            comments = comments,
                            commentsPage = meta.page,
                            commentsEndReached = meta.page >= meta.pages,
                            commentsError = null,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // On failure only the flag and error change, so any previously loaded
                        // comments stay visible.
                        it.copy(
                            commentsLoading = false,
                            commentsError = userMessage(error, "دریافت دیدگاه‌ها انجام نشد"),
                        )
                    }
                }
        }
    }

}
