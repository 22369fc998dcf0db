/*
 * Wraps ProfileViewModel.loadMoreProgress as a no-argument callback with no added logic.
 */
package com.mitato.android.feature.profile

internal class LoadMoreProgressAction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreProgress()
    }
}
