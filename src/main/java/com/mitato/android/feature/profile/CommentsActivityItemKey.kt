/*
 * Returns the key the wrapped function derives for the item at an index.
 */
package com.mitato.android.feature.profile

class CommentsActivityItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
