/*
 * Renders one lazy-grid cell by reading the item at the index as a CollectionCard and showing it
 * as a CollectionTile whose click hides the keyboard and reports the card.
 */
package com.mitato.android.feature.collections

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.mitato.android.core.model.CollectionCard

private class CollectionGridItem(
    private val items: List<Any?>,
    private val keyboard: SoftwareKeyboardController?,
    private val onCollection: (CollectionCard) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An item of any other type, or null, makes this cast throw.
        val card = items[index] as CollectionCard
        val onClick =
            remember(keyboard, onCollection, card) {
                CollectionCardClickAction(
                    keyboard = keyboard,
                    onCollection = onCollection,
                    card = card,
                )
            }

        CollectionTile(
            card = card,
            onClick = onClick,
        )
    }
}
