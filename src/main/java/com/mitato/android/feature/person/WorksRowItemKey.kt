/*
 * Turns an item-based key function into an index-based one by looking up items.
 */
package com.mitato.android.feature.person

private class WorksRowItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
