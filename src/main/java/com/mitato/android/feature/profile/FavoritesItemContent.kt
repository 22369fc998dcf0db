/*
 * Draws the favorite poster at a grid index with two handlers. A tap opens the title through
 * onTitle, and info writes the title id into infoTitleId, a state object this instance hands to
 * every card it draws.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mitato.android.core.model.TitleCard
import com.mitato.android.ui.components.PosterCard

internal class FavoritesItemContent(
    private val items: List<TitleCard>,
    private val onTitle: (Int) -> Unit,
    private val infoTitleId: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Both handlers are remembered against their inputs, so recompositions reuse them until
        // those inputs change.
        val openTitle = remember(onTitle, item) { FavoriteTitleClick(onTitle, item) }
        val showInfo = remember(infoTitleId, item) { FavoriteInfoClick(item, infoTitleId) }
        PosterCard(item = item, onClick = openTitle, onInfo = showInfo)
    }
}
