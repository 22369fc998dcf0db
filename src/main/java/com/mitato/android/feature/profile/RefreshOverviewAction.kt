/*
 * Wraps ProfileViewModel.refreshOverview as a no-argument callback with no added logic.
 */
package com.mitato.android.feature.profile

internal class RefreshOverviewAction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshOverview()
    }
}
