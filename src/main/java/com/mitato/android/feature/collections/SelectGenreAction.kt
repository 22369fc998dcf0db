/*
 * Click callback bound to one genre; each invocation selects that genre's id in the view model.
 */
package com.mitato.android.feature.collections

import com.mitato.android.core.model.CollectionGenre

internal class SelectGenreAction(
    private val viewModel: CollectionsViewModel,
    private val genre: CollectionGenre,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectGenre(genre.id)
    }
}
