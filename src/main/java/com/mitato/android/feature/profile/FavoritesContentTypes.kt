/*
 * Maps a grid index to the content type that contentType gives the favorite title there.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.TitleCard

internal class FavoritesContentTypes(
    private val contentType: (TitleCard) -> Any?,
    private val items: List<TitleCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
