/*
 * Maps a list position to the key computed for the item there, using the supplied function.
 */
package com.mitato.android.feature.notifications

import com.mitato.android.core.model.NotificationItem

private class ItemKeyProvider(
    private val key: (NotificationItem) -> Any,
    private val items: List<NotificationItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
