/*
 * Info click for a favorite poster that stores the title's id in the infoTitleId state it was
 * given.
 */
package com.mitato.android.feature.profile

import androidx.compose.runtime.MutableState
import com.mitato.android.core.model.TitleCard

internal class FavoriteInfoClick(
    private val item: TitleCard,
    private val infoTitleId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        infoTitleId.value = item.id
    }
}
