/*
 * Binds startListCreation to a view model, page stack and pushing flag as a no-argument callback,
 * forwarding the live holders rather than their values.
 */
package com.mitato.android.feature.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class StartListCreationAction(
    private val viewModel: ProfileViewModel,
    private val stack: SnapshotStateList<ProfilePage>,
    private val pushing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        startListCreation(viewModel, stack, pushing)
    }
}
