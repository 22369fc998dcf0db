/*
 * Holds the selected list id state, view model, page stack and pushing flag, and forwards them
 * together with the given list id to openList.
 */
package com.mitato.android.feature.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class OpenCreatedListAction(private val selectedListId: MutableState<Int>, private val viewModel: ProfileViewModel, private val stack: SnapshotStateList<ProfilePage>, private val pushing: MutableState<Boolean>) : (Int) -> Unit {
    override fun invoke(listId: Int) = openList(selectedListId, viewModel, stack, pushing, listId)
}
