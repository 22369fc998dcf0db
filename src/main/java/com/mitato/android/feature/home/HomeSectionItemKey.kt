/*
 * Returns the wrapped function's key for the title card at a given index.
 */
package com.mitato.android.feature.home

import com.mitato.android.core.model.TitleCard

class HomeSectionItemKey(
    private val key: (Any?) -> Any,
    private val items: List<TitleCard>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
