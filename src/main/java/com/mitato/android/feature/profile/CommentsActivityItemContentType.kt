/*
 * Looks up an item by index and returns the content type the wrapped function gives it.
 */
package com.mitato.android.feature.profile

class CommentsActivityItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
