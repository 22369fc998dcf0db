/*
 * Adapts a per-item content type function to an index-based one by applying it to items[index].
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.CloudHistoryItem

internal class HistoryItemsContentType(
    private val contentType: (CloudHistoryItem) -> Any?,
    private val items: List<CloudHistoryItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
