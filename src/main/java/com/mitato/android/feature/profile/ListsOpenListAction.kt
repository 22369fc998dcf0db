/*
 * Turns opening a list into a one-argument callable. The selected-id state, view model, page stack
 * and pushing flag are captured once, and each invoke adds the list id it is given.
 */
package com.mitato.android.feature.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class ListsOpenListAction(
    private val selectedListId: MutableState<Int>,
    private val viewModel: ProfileViewModel,
    private val stack: SnapshotStateList<ProfilePage>,
    private val pushingDelegate: MutableState<Boolean>,
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "openList",
    "ProfileScreen${'$'}openList(Landroidx/compose/runtime/MutableState;Lcom/mitato/android/feature/profile/ProfileViewModel;Landroidx/compose/runtime/snapshots/SnapshotStateList;Landroidx/compose/runtime/MutableState;I)V",
    0,
),
    (Int) -> Any? {
    /**
     * The list id goes last, after the four captured values, in the order openList takes them.
     */
    override fun invoke(listId: Int) {
        openList(selectedListId, viewModel, stack, pushingDelegate, listId)
    }
}
