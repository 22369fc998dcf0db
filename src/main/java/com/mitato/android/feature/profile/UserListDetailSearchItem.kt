/*
 * Draws one search result card with click and add actions that forward its id to onTitle and
 * onAdd, each remembered per callback and card.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mitato.android.core.model.TitleCard
import com.mitato.android.core.model.UserListSummary

/** Renders a search result card that can be added to the list, marking cards already in it. */
class UserListDetailSearchItem(
    private val items: List<Any?>,
    private val list: UserListSummary,
    private val onTitle: (Int) -> Unit,
    private val onAdd: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val card = items[index] as TitleCard
        // Matches by id, scanning all list items on each composition: card id 7 is in the list if
        // any item has id 7.
        val already = list.items.any { it.id == card.id }
        val onClick = remember(onTitle, card) { UserListDetailTitleAction(onTitle, card) }
        val onToggleList = remember(onAdd, card) { UserListDetailAddAction(onAdd, card) }
        SearchListAddCard(
            card = card,
            isInList = already,
            onClick = onClick,
            onToggleList = onToggleList,
        )
    }
}
