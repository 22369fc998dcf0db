/*
 * Maps a list index to the content type that the wrapped function gives the title card there.
 */
package com.mitato.android.feature.home

import com.mitato.android.core.model.TitleCard

class HomeSectionItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<TitleCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
