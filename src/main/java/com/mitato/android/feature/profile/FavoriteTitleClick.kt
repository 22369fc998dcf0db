/*
 * Click handler for one favorite poster that passes the title's id to onTitle.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.TitleCard

internal class FavoriteTitleClick(
    private val onTitle: (Int) -> Unit,
    private val item: TitleCard,
) : () -> Unit {
    override fun invoke() {
        onTitle(item.id)
    }
}
