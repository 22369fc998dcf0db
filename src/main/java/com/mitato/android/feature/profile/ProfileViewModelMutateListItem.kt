package com.mitato.android.feature.profile

import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.flow.update

internal suspend fun ProfileViewModel.mutateListItem(add: Boolean, listId: Int, postId: Int) {
    // Failures are caught here and shown as a message instead of propagating.
    val result = runCatching {
        if (add) {
            account.addUserListItem(listId, postId)
        } else {
            account.removeUserListItem(listId, postId)
        }
    }
    if (result.isSuccess) {
        _state.update { it.copy(message = if (add) "به لیست اضافه شد" else "از لیست حذف شد") }
        // Reloads happen only on success; after a failure the list and the overview stay as they
        // were.
        loadList(listId, true)
        // The change also affects the overview of all lists, so reload it too.
        loadLists(true)
    }
    result.onFailure { error ->
        _state.update {
            it.copy(
                message = error.userMessage(
                    if (add) "افزودن به لیست انجام نشد"
                    else "حذف از لیست انجام نشد"
                )
            )
        }
    }
}
