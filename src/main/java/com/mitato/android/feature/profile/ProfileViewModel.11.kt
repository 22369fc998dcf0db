/*
 * Runs the profile screen's list edits through AccountRepository and exposes their progress in one
 * StateFlow of ProfileUiState. Each action checks the listMutating flag and its ids, sets the
 * flag, then launches a repository call in viewModelScope wrapped in runCatching. On success it
 * updates the state, forces a list reload and, where given, calls the caller's callback. On
 * failure it stores a message built from the error, with a fixed fallback text.
 */
package com.mitato.android.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.core.account.AccountRepository
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ProfileViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val account = AccountRepository.get(application)

    private val _state = MutableStateFlow(ProfileUiState())
    /**
     * Read-only view of _state for the UI; all writes go through _state.update.
     */
    val state: StateFlow<ProfileUiState> = _state

    fun updateList(
        id: Int,
        title: String,
        visibility: String,
        onSuccess: () -> Unit,
    ) {
        val targetId = id
        val trimmedTitle = title.trim()
        // listMutating allows only one list change at a time, so a tap during a running call
        // returns without effect; ids of zero or less and titles that are blank once trimmed are
        // also ignored.
        if (_state.value.listMutating || targetId <= 0 || trimmedTitle.isBlank()) return
        _state.update {
            it.copy(
                listMutating = true,
            )
        }
        viewModelScope.launch {
            runCatching {
                account.updateUserList(
                    id = targetId,
                    title = title,
                    visibility = visibility,
                )
            }.onSuccess { updatedList ->
                _state.update {
                    it.copy(
                        listEditorVisible = false,
                        // Keep the loaded items of the open list; the update response replaces only its metadata.
                        selectedList = it.selectedList?.let { selected -> if (selected.id == targetId) updatedList.copy(items = selected.items) else selected },
                        listMutating = false,
                        listMessage = "لیست به‌روزرسانی شد",
                    )
                }
                // The forced reload runs only after a successful save, and onSuccess runs only
                // after that reload call.
                loadLists(force = true)
                onSuccess()
            }.onFailure { error ->
                _state.update { it.copy(listMutating = false, listMessage = error.userMessage("ذخیره لیست انجام نشد")) }
            }
        }
    }

    fun deleteList(
        id: Int,
        onSuccess: () -> Unit = {},
    ) {
        val targetId = id
        // Same single-flight and positive-id guard as updateList; a rejected call never invokes
        // onSuccess.
        if (_state.value.listMutating || targetId <= 0) return
        _state.update {
            it.copy(
                listMutating = true,
            )
        }
        viewModelScope.launch {
            runCatching { account.deleteUserList(targetId) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            listEditorVisible = false,
                            selectedList = null,
                            listMutating = false,
                            listMessage = "لیست حذف شد",
                        )
                    }
                    loadLists(force = true)
                    // After a delete, refreshOverview runs as well as the list reload, which
                    // updateList does not do.
                    refreshOverview()
                    onSuccess()
                }
                .onFailure { error ->
                    _state.update { it.copy(listMutating = false, listMessage = error.userMessage("حذف لیست انجام نشد")) }
                }
        }
    }

    fun addListItem(
        listId: Int,
        postId: Int,
    ) {
        // Adding and removing an item share one path; the add flag chooses which repository call
        // is made.
        mutateListItem(
            listId = listId,
            postId = postId,
            add = true,
        )
    }

    fun removeListItem(
        listId: Int,
        postId: Int,
    ) {
        mutateListItem(
            listId = listId,
            postId = postId,
            add = false,
        )
    }

    private fun mutateListItem(
        listId: Int,
        postId: Int,
        add: Boolean,
    ) {
        val targetListId = listId
        val targetPostId = postId
        // Both the list id and the post id must be positive, otherwise nothing is sent.
        if (_state.value.listMutating || targetListId <= 0 || targetPostId <= 0) return
        _state.update {
            it.copy(
                listMutating = true,
            )
        }
        viewModelScope.launch {
            runCatching {
                if (add) {
                    account.addPostToList(targetListId, targetPostId)
                } else {
                    account.removePostFromList(targetListId, targetPostId)
                }
            }.onSuccess { updatedList ->
                applyListMutationResult(updatedList, add, targetPostId)
                loadLists(force = true)
            }.onFailure { error ->
                _state.update { it.copy(listMessage = error.userMessage("ذخیره لیست انجام نشد")) }
            }.also {
                // This runs after either outcome, so listMutating is cleared both on success and
                // on failure; the onFailure branch above only sets the message.
                _state.update { current -> current.copy(listMutating = false) }
            }
        }
    }

}
