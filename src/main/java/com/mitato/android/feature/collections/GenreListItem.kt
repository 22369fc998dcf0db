/*
 * Renders one genre entry in a lazy list by reading the item at the index as a CollectionGenre and
 * showing its name in a GenreButton, which is selected when the state's genre equals this genre's
 * id.
 */
package com.mitato.android.feature.collections

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.mitato.android.core.model.CollectionGenre

private class GenreListItem(
    private val items: List<Any?>,
    private val viewModel: CollectionsViewModel,
    private val state: State<CollectionDirectoryState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val genre = items[index] as CollectionGenre
        val label = genre.name
        // Reading state.value during composition makes this item recompose when the selected genre
        // changes.
        val selected = state.value.genre == genre.id
        val onClick =
            remember(viewModel, genre) {
                SelectGenreAction(
                    viewModel = viewModel,
                    genre = genre,
                )
            }
        GenreButton(
            name = label,
            selected = selected,
            onClick = onClick,
        )
    }
}
