/*
 * Keeps the profile screen's state in one StateFlow and drives two async flows through the account
 * repository: loading one user list, and building and creating a new list from a draft. Every
 * change goes through an atomic update that copies ProfileUiState. Draft edits are ignored while
 * listMutating is true, so the request submits the draft as it was captured. The session
 * generation is checked before a create result is applied.
 */
package com.mitato.android.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.core.account.AccountRepository
import com.mitato.android.core.model.TitleCard
import com.mitato.android.core.model.UserListDraft
import com.mitato.android.core.model.UserListSummary
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    application: Application,
    private val account: AccountRepository,
) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    /**
     * Returns early for non-positive ids, when logged out, or when a load is already running.
     * Without force it also returns when that id is already selected. For example, with list 7
     * selected, loadList(7) does nothing and loadList(7, force = true) reloads it.
     */
    fun loadList(id: Int, force: Boolean = false) {
        if (id <= 0) return
        val current = _state.value
        if (!current.session.loggedIn || current.selectedListLoading) return
        if (!force && current.selectedList?.id == id) return
        _state.update {
            // Keeps the current selection only when its id matches, so another list's detail is
            // not shown while this one loads.
            it.copy(
                selectedList = it.selectedList?.takeIf { item -> item.id == id },
                selectedListLoading = true, selectedListError = null,
            )
        }
        viewModelScope.launch {
            runCatching { account.userList(id) }
                .onSuccess { detail ->
                    _state.update {
                        it.copy(selectedList = detail, selectedListLoading = false, selectedListError = null)
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            selectedListLoading = false,
                            selectedListError = error.userMessage("دریافت لیست انجام نشد"),
                        )
                    }
                }
        }
    }

    fun beginCreateList() {
        clearListSearch()
        // A fresh UserListDraft replaces any earlier draft, so an unfinished draft is discarded.
        _state.update { it.copy(listDraft = UserListDraft(), listMessage = null) }
    }
    fun updateDraftTitle(title: String) {
        if (_state.value.listMutating) return
        _state.update { state ->
            state.copy(listDraft = state.listDraft.copy(title = title), listMessage = null)
        }
    }
    fun updateDraftVisibility(visibility: String) {
        // Only "public" and "private" are accepted; any other value leaves the draft unchanged.
        if (!_state.value.listMutating && visibility in listOf("public", "private")) {
            _state.update {
                it.copy(listDraft = it.listDraft.copy(visibility = visibility), listMessage = null)
            }
        }
    }
    fun selectDraftItems() {
        // The selecting step opens only while the draft title has no validation error.
        if (!_state.value.listMutating && _state.value.listDraft.titleError == null) {
            _state.update { it.copy(listDraft = it.listDraft.copy(selecting = true), listMessage = null) }
        }
    }
    fun editDraftName() {
            if (!_state.value.listMutating) {
                _state.update { it.copy(listDraft = it.listDraft.copy(selecting = false)) }
            }
    }
    fun toggleDraftItem(item: TitleCard) {
            if (!_state.value.listMutating) {
                _state.update { state -> state.copy(listDraft = state.listDraft.toggle(item), listMessage = null) }
            }
    }

    fun createList(onSuccess: (UserListSummary) -> Unit) {
        val state = _state.value
        val draft = state.listDraft
        // A create request is sent only when none is in flight, the user is logged in, and the
        // draft reports canSubmit.
        if (state.listMutating || !state.session.loggedIn || !draft.canSubmit) return
        // Captured before launching, so it can be compared with the generation current when the
        // response arrives.
        val generation = state.session.generation
        _state.update { it.copy(listMutating = true, listMessage = null) }
        viewModelScope.launch {
            try {
                val summary = account.createUserList(draft.title, draft.visibility, draft.itemIds)
                // Drop the result when the session changed while the request was running.
                if (_state.value.session.generation != generation) return@launch
                clearListSearch()
                // Resets the draft, sets listsLoaded to false, and clears listMutating before the
                // forced reload and the success callback run.
                _state.update {
                    it.copy(
                        listsLoaded = false, listMutating = false, listDraft = UserListDraft(),
                        message = "لیست ساخته شد",
                    )
                }
                loadLists(force = true)
                refreshOverview()
                onSuccess(summary)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // An error that arrives after the session generation has changed produces no
                // message.
                if (_state.value.session.generation == generation) {
                    _state.update {
                        it.copy(
                            listMutating = false, listMessage = error.userMessage(
                                "ساخت لیست انجام نشد؛ دوباره تلاش کنید",
                            ),
                        )
                    }
                }
            }
        }
    }

}
