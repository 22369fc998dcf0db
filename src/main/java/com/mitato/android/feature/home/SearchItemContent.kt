/*
 * Renders one search result by index as a SearchEntityCard whose tap is routed through
 * SearchItemClick.
 */
package com.mitato.android.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mitato.android.core.model.AppMoreTarget
import com.mitato.android.core.model.SearchItem

internal class SearchItemContent(
    private val items: List<Any>,
    private val onPerson: (Int) -> Unit,
    private val onNavigateTarget: (AppMoreTarget) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry at this index must be a SearchItem, or the cast throws.
        val item = items[index] as SearchItem
        // The handler is rebuilt only when the item or either callback changes, so recomposition
        // reuses it.
        val onClick = remember(item, onPerson, onNavigateTarget) {
            SearchItemClick(item, onPerson, onNavigateTarget)
        }
        SearchEntityCard(item, onClick)
    }
}
