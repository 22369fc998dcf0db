/*
 * Wraps ProfileViewModel.loadMoreComments as a no-argument callback with no added logic.
 */
package com.mitato.android.feature.profile

internal class LoadMoreCommentsAction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreComments()
    }
}
