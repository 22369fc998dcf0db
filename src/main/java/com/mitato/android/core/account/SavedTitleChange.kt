/*
 * Records a favorite result for a title card, tagged with an ordering sequence number.
 */
package com.mitato.android.core.account

import com.mitato.android.core.model.FavoriteResult
import com.mitato.android.core.model.TitleCard

data class SavedTitleChange(
    val sequence: Long,
    val card: TitleCard,
    val result: FavoriteResult
)
