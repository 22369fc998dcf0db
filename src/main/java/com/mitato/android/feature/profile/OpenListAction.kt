/*
 * Turns openList into a one-argument callback: the list id comes from the caller, and the other
 * four arguments are captured here.
 */
package com.mitato.android.feature.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class OpenListAction(private val selectedListId: MutableState<Int>, private val viewModel: ProfileViewModel, private val stack: SnapshotStateList<ProfilePage>, private val pushing: MutableState<Boolean>) : (Int) -> Unit {
    override fun invoke(listId: Int) = openList(selectedListId, viewModel, stack, pushing, listId)
}
