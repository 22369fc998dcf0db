/*
 * Adapts a per-item content-type function into a lookup by index over the given list.
 */
package com.mitato.android.ui.components

class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
