/*
 * Turns an item-based content-type function into an index-based one over a fixed list.
 */
package com.mitato.android.feature.person

private class WorksRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Throws for an index outside items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
