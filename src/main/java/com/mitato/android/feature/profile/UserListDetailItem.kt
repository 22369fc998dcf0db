/*
 * Casts each lazy item to a row of title cards and passes it to the poster grid row; info clicks
 * write the tapped title id into the shared infoTitleId state.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mitato.android.core.model.TitleCard
import com.mitato.android.ui.components.UserListPosterGridRow

/** Renders one row of list posters per lazy list item. */
class UserListDetailItem(
    private val items: List<Any?>,
    private val onTitle: (Int) -> Unit,
    private val infoTitleId: MutableState<Int?>,
    private val onRemove: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Only List is checked at runtime; element types are erased, so a wrong element fails
        // later when read.
        @Suppress("UNCHECKED_CAST")
        val rowItems = items[index] as List<TitleCard>
        val onTitleInfoClick = remember(infoTitleId) { UserListDetailInfoTitleSetter(infoTitleId) }
        UserListPosterGridRow(
            row = rowItems,
            onTitle = onTitle,
            onInfo = onTitleInfoClick,
            onRemove = onRemove,
        )
    }
}
