/*
 * Turns a per-item key function into an index-based one by applying it to items[index].
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.CloudHistoryItem

internal class HistoryItemsKey(
    private val key: (CloudHistoryItem) -> Any,
    private val items: List<CloudHistoryItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
