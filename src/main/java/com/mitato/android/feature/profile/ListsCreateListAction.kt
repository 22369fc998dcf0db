/*
 * Turns the start of list creation into a no-argument callable. It holds the view model, page
 * stack and pushing flag, and each invoke hands those three to startListCreation.
 */
package com.mitato.android.feature.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class ListsCreateListAction(
    private val viewModel: ProfileViewModel,
    private val stack: SnapshotStateList<ProfilePage>,
    private val pushingDelegate: MutableState<Boolean>,
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "startListCreation",
    "ProfileScreen${'$'}startListCreation(Lcom/mitato/android/feature/profile/ProfileViewModel;Landroidx/compose/runtime/snapshots/SnapshotStateList;Landroidx/compose/runtime/MutableState;)V",
    0,
),
    () -> Any? {
    /**
     * No receiver is bound, so every input comes from the fields captured at construction.
     */
    override fun invoke() {
        startListCreation(viewModel, stack, pushingDelegate)
    }
}
