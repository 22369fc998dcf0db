/*
 * Maps a list position to the content type of the item at that position, using the supplied
 * function.
 */
package com.mitato.android.feature.notifications

import com.mitato.android.core.model.NotificationItem

private class ItemContentTypeProvider(
    private val contentType: (NotificationItem) -> Any?,
    private val items: List<NotificationItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
