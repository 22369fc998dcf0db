/*
 * Turns a per-item key lambda into a key lookup by index; an index out of range throws.
 */
package com.mitato.android.feature.profile

internal class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
