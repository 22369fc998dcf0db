package com.mitato.android.feature.profile

import com.mitato.android.core.release.DistributionState
import kotlinx.coroutines.flow.update

/** Mirrors the app distribution state into the UI state. */
internal suspend fun ProfileViewModel.onDistributionState(state: DistributionState) {
    // One update writes config, loading and failed together, so observers never see a mix.
    _state.update {
        it.copy(
            appDistribution = state.config,
            appDistributionLoading = state.loading,
            appDistributionFailed = state.failed
        )
    }
}
