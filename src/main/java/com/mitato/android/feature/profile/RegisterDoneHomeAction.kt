/*
 * Binds the shared home function to a page stack and pushing flag, giving a no-argument callback
 * that forwards both live holders.
 */
package com.mitato.android.feature.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RegisterDoneHomeAction(
    private val stack: SnapshotStateList<ProfilePage>,
    private val pushing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        home(stack, pushing)
    }
}
