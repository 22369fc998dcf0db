/*
 * Draws the continue-watching card at a given index and wires its click to onContinue through a
 * ContinueWatchingItemClick.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mitato.android.core.model.CloudProgressItem

internal class ContinueWatchingItemContent(
    private val items: List<CloudProgressItem>,
    private val onContinue: (Int, String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val progress = items[index]
        // Keyed on onContinue and the item, so recompositions reuse one click object until either
        // of them changes.
        val openTitle = remember(onContinue, progress) {
            ContinueWatchingItemClick(onContinue, progress)
        }
        ContinueCard(progress = progress, onContinue = openTitle)
    }
}
