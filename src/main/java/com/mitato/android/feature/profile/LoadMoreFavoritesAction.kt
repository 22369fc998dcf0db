/*
 * Wraps ProfileViewModel.loadMoreFavorites as a no-argument callback with no added logic.
 */
package com.mitato.android.feature.profile

internal class LoadMoreFavoritesAction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreFavorites()
    }
}
