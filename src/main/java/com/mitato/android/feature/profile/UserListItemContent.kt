/*
 * Renders one lazy-grid cell for a user list, finding the summary by index and passing taps to the
 * supplied callback.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.mitato.android.core.model.UserListSummary

internal class UserListItemContent(
    private val items: List<UserListSummary>,
    private val onListInlined: (UserListSummary) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws, so the grid's item count has to come from this same list.
        val list = items[index]
        InstagramListCollectionCard(
            summary = list,
            onClick = remember(onListInlined, list) { { onListInlined(list) } },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
