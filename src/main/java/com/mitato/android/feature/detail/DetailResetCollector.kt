package com.mitato.android.feature.detail

import kotlinx.coroutines.flow.FlowCollector

/** Clears the detail state and reloads it whenever the signed-in user id changes. */
internal class DetailResetCollector(
    private val viewModel: DetailViewModel
) : FlowCollector<Int> {
    /**
     * The id itself is ignored. State is cleared before loadDetail(false) reloads.
     */
    override suspend fun emit(value: Int) {
        viewModel.commentGifs.reset()
        viewModel._state.value = DetailUiState()
        viewModel.loadDetail(false)
    }
}
