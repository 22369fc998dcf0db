/*
 * Draws one home-section item as a carousel card in a lazy list. It looks up the title card by
 * index and forwards both click and info taps with that card's id.
 */
package com.mitato.android.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.mitato.android.core.model.TitleCard

class HomeSectionItemContent(
    private val items: List<TitleCard>,
    private val layout: String,
    private val itemWidth: Dp,
    private val onTitle: (Int) -> Unit,
    private val onInfo: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the lookup throws.
        val card = items[index]
        HomeCarouselCard(
            item = card,
            layout = layout,
            itemWidth = itemWidth,
            onClick = { onTitle(card.id) },
            onInfo = { onInfo(card.id) },
        )
    }
}
