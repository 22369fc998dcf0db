/*
 * Maps a list index to the content type of the season stored there.
 */
package com.mitato.android.feature.detail

internal class SeasonItemContentTypeAt(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
