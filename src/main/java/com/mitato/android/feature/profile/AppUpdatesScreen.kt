package com.mitato.android.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
internal fun AppUpdatesScreen(onBack: () -> Unit, model: ProfileViewModel = viewModel()) {
    val state by model.state.collectAsStateWithLifecycle()
    // Pull-to-refresh passes force = true, while retry uses loadAppDistribution's default.
    AppsUpdatePage(
        state = state,
        onBack = onBack,
        onRefresh = { model.loadAppDistribution(force = true) },
        onRetry = { model.loadAppDistribution() },
    )
}
