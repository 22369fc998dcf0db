/*
 * Binds the shared back function to a page, view model, stack, UI state and pushing flag as a
 * no-argument callback.
 */
package com.mitato.android.feature.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SettingsBackAction(
    private val page: ProfilePage,
    private val viewModel: ProfileViewModel,
    private val stack: SnapshotStateList<ProfilePage>,
    private val state: State<ProfileUiState>,
    private val pushing: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Passing the holders, not their values, lets back read current state when called.
     */
    override fun invoke() {
        back(page, viewModel, stack, state, pushing)
    }
}
