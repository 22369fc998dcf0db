/*
 * Passes the reset flag it is called with straight to the view model's loadLists.
 */
package com.mitato.android.feature.profile

internal class ProfileLoadListsAction(private val viewModel: ProfileViewModel) : (Boolean) -> Unit {
    override fun invoke(reset: Boolean) = viewModel.loadLists(reset)
}
