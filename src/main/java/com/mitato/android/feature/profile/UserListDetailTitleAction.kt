/*
 * Holds a title card and, when invoked, passes only its id to onTitle.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.TitleCard

/** Opens the given title card. */
internal class UserListDetailTitleAction(
    private val onTitle: (Int) -> Unit,
    private val card: TitleCard,
) : () -> Unit {
    override fun invoke() {
        onTitle(card.id)
    }
}
