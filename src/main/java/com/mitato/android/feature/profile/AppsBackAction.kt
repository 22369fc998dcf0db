/*
 * Wraps a call to back in a no-argument function object, so the page, view model, stack, state and
 * pushing flag travel together as one callback.
 */
package com.mitato.android.feature.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

// A local type of ProfileScreen.
@Suppress("ClassName")
internal class AppsBackAction(private val page: ProfilePage, private val viewModel: ProfileViewModel, private val stack: SnapshotStateList<ProfilePage>, private val state: State<ProfileUiState>, private val pushing: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Hands the five constructor values to back unchanged on every call.
        back(page, viewModel, stack, state, pushing)
    }
}
