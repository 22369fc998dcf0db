/*
 * Maps a grid index to the key that the key function gives the favorite title there.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.TitleCard

internal class FavoritesKeys(
    private val key: (TitleCard) -> Any,
    private val items: List<TitleCard>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
