/*
 * Maps a list index to the content type of that item.
 */
package com.mitato.android.feature.home

internal class QuickItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
