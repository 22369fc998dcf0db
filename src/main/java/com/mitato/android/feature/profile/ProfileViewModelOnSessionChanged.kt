package com.mitato.android.feature.profile

import com.mitato.android.core.auth.AuthSession
import kotlinx.coroutines.flow.update

internal suspend fun ProfileViewModel.onSessionChanged(session: AuthSession) {
    val previous = _state.value.session
    val wasLoggedIn = previous.loggedIn
    val identityChanged = previous.generation != session.generation
    // Same identity still logged in: only the session is swapped, and the overview loads only on a
    // logged-out to logged-in step.
    if (session.loggedIn && !identityChanged) {
        _state.update { it.copy(session = session) }
        if (!wasLoggedIn) refreshOverview()
    } else {
        // Identity changed or logged out: any running list search belongs to the old state, so it
        // is cancelled.
        listSearchGeneration += 1
        listSearchJob?.cancel()
        listSearchJob = null
        // Keep the auth appearance and the distribution state across the reset.
        val authAppearance = _state.value.authAppearance
        val priorDistribution = _state.value.appDistribution
        val priorDistributionLoading = _state.value.appDistributionLoading
        val priorDistributionFailed = _state.value.appDistributionFailed
        _state.value = ProfileUiState(
            session = session,
            authAppearance = authAppearance,
            appDistribution = priorDistribution,
            appDistributionLoading = priorDistributionLoading,
            appDistributionFailed = priorDistributionFailed,
        )
        if (session.loggedIn) refreshOverview()
    }
}
