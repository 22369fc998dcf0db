/*
 * Holds a user's saved title cards; the defaults describe an empty snapshot that is not yet
 * loaded.
 */
package com.mitato.android.core.account

import com.mitato.android.core.model.TitleCard

data class SavedTitlesSnapshot(
    val userId: Int = 0,
    val items: List<TitleCard> = emptyList(),
    val loaded: Boolean = false,
    val loadedAtMs: Long = 0L
)
