/*
 * Turns a call to back into a function object, capturing page, view model, stack, state and
 * pushing flag at construction.
 */
package com.mitato.android.feature.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

// A local type of ProfileScreen.
@Suppress("ClassName")
internal class HonorsBackAction(private val page: ProfilePage, private val viewModel: ProfileViewModel, private val stack: SnapshotStateList<ProfilePage>, private val state: State<ProfileUiState>, private val pushing: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Every call passes back the same five references, so later changes inside the stack or
        // state are seen.
        back(page, viewModel, stack, state, pushing)
    }
}
