/*
 * Renders the list item at an index as a poster card of fixed width, with title and info callbacks
 * bound to that item's id.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.mitato.android.core.model.TitleCard

/** Carousel item: a poster card that reports the title id on click and on info. */
class PosterItemContent<T>(
    private val items: List<T>,
    private val onTitle: (Int) -> Unit,
    private val onInfo: (Int) -> Unit,
    private val itemWidth: Dp,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        // Every element must be a TitleCard; any other type makes this cast throw.
        val item = items[itemIndex] as TitleCard
        // Remembered per callback and item, so the card keeps the same lambda across
        // recompositions until either changes.
        val onTitleClick = remember(onTitle, item) { { onTitle(item.id) } }
        val onInfoClick = remember(onInfo, item) { { onInfo(item.id) } }
        PosterCard(
            item,
            onTitleClick,
            onInfoClick,
            modifier = Modifier.width(itemWidth),
        )
    }
}
