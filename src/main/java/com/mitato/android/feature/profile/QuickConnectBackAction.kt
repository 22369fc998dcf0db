/*
 * Packages a call to back as a no-argument function object that holds its five inputs, so the call
 * can be handed around and run later.
 */
package com.mitato.android.feature.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Each invoke reads the same captured stack and state holders at call time.
 */
internal class QuickConnectBackAction(
    private val page: ProfilePage,
    private val viewModel: ProfileViewModel,
    private val stack: SnapshotStateList<ProfilePage>,
    private val stateDelegate: State<ProfileUiState>,
    private val pushingDelegate: MutableState<Boolean>,
) : () -> Unit { override fun invoke() { back(page, viewModel, stack, stateDelegate, pushingDelegate) } }
