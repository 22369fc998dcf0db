package com.mitato.android.feature.profile

import com.mitato.android.core.model.TitleCard

/** Adds the given title card to the list. */
internal class UserListDetailAddAction(
    private val onAdd: (Int) -> Unit,
    private val card: TitleCard,
) : () -> Unit {
    /**
     * Only the card's id reaches onAdd; other card fields are dropped.
     */
    override fun invoke() {
        onAdd(card.id)
    }
}
