/*
 * Captures a profile page, view model, page stack, UI state and pushing flag, and forwards all of
 * them to back whenever it is invoked.
 */
package com.mitato.android.feature.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AvatarBackAction(private val page: ProfilePage, private val viewModel: ProfileViewModel, private val stack: SnapshotStateList<ProfilePage>, private val state: State<ProfileUiState>, private val pushing: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = back(page, viewModel, stack, state, pushing)
}
