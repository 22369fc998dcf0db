/*
 * Shows the latest Android release from the app distribution state held by ProfileViewModel.
 * AppUpdatesScreen collects that state and wires both refresh gestures to a forced reload.
 * AppsUpdatePage only renders: a fixed top bar, then a pull-to-refresh list holding the release
 * card and, after a failed load, a retry button. The page owns no state, so its output depends
 * only on the state and callbacks passed in.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mitato.android.ui.components.AccountChildTopBar

@Composable
internal fun AppUpdatesScreen(onBack: () -> Unit, model: ProfileViewModel = viewModel()) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so no
    // updates are drawn while the screen is in the background.
    val state by model.state.collectAsStateWithLifecycle()
    // Both pull-to-refresh and retry pass force = true: a plain refresh is skipped for 15 minutes
    // after a failed fetch, which would leave the failure on screen.
    AppsUpdatePage(
        state = state,
        onBack = onBack,
        onRefresh = { model.loadAppDistribution(force = true) },
        onRetry = { model.loadAppDistribution(force = true) },
    )
}

/** The Android release from the apps config (GET apps), with its download link when newer. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppsUpdatePage(
    state: ProfileUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // The top bar sits outside the PullToRefreshBox, so it stays in place while the list is
        // pulled.
        AccountChildTopBar(title = "به‌روزرسانی برنامه", onBack = onBack)
        // The spinner follows appDistributionLoading, so it also shows for loads that were not
        // started by a pull.
        PullToRefreshBox(
            isRefreshing = state.appDistributionLoading,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Right-to-left direction is applied only to the list content; the top bar keeps the
            // surrounding layout direction.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Fixed keys let LazyColumn keep the card's identity when the retry item
                    // appears or disappears below it.
                    item(key = "android-release") {
                        AppUpdateCard(
                            release = state.appDistribution.android,
                            loading = state.appDistributionLoading,
                            failed = state.appDistributionFailed,
                        )
                    }
                    // The retry button shows only after a failed load and hides while a load runs,
                    // so it cannot be tapped again until that load ends.
                    if (state.appDistributionFailed && !state.appDistributionLoading) {
                        item(key = "retry") {
                            OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth()) {
                                Text("تلاش دوباره")
                            }
                        }
                    }
                }
            }
        }
    }
}
