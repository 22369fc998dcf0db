/*
 * Renders the history row at an index as a HistoryCard whose open action passes the item's content
 * id to onTitle.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mitato.android.core.model.CloudHistoryItem

internal class HistoryItemContent(
    private val items: List<CloudHistoryItem>,
    private val onTitle: (Int) -> Unit,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on onTitle and item, the remembered lambda stays the same across recompositions
        // until either changes.
        HistoryCard(item, onOpen = remember(onTitle, item) { { onTitle(item.content.id) } })
    }
}
