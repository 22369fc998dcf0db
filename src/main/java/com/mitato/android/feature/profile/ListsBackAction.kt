/*
 * Turns one back-navigation step into a no-argument callable. The constructor captures the page,
 * view model, page stack, UI state and pushing flag, and each invoke passes all five to back in
 * that order.
 */
package com.mitato.android.feature.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class ListsBackAction(
    private val page: ProfilePage,
    private val viewModel: ProfileViewModel,
    private val stack: SnapshotStateList<ProfilePage>,
    private val stateDelegate: State<ProfileUiState>,
    private val pushingDelegate: MutableState<Boolean>,
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "back",
    "ProfileScreen${'$'}back(Lcom/mitato/android/feature/profile/ProfilePage;Lcom/mitato/android/feature/profile/ProfileViewModel;Landroidx/compose/runtime/snapshots/SnapshotStateList;Landroidx/compose/runtime/State;Landroidx/compose/runtime/MutableState;)V",
    0,
),
    () -> Any? {
    /**
     * Arity 0 in the superclass matches this parameterless invoke. All inputs come from the
     * captured fields, so every call reuses the same stack and state objects.
     */
    override fun invoke() {
        back(page, viewModel, stack, stateDelegate, pushingDelegate)
    }
}
