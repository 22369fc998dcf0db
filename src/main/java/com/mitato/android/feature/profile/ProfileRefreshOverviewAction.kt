/*
 * Invoking it with no arguments calls the view model's refreshOverview and nothing else.
 */
package com.mitato.android.feature.profile

internal class ProfileRefreshOverviewAction(
    private val viewModel: ProfileViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refreshOverview()
}
