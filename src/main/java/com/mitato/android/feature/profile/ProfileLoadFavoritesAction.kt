/*
 * Passes the reset flag it is called with straight to the view model's loadFavorites.
 */
package com.mitato.android.feature.profile

internal class ProfileLoadFavoritesAction(private val viewModel: ProfileViewModel) : (Boolean) -> Unit {
    override fun invoke(reset: Boolean) = viewModel.loadFavorites(reset)
}
