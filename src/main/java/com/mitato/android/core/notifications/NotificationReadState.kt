/*
 * Keeps the latest server read time per tab and notification id, then marks loaded items read if
 * they were created no later than a matching receipt.
 */
package com.mitato.android.core.notifications

import com.mitato.android.core.model.NotificationItem
import com.mitato.android.core.model.NotificationMutationResult
import com.mitato.android.core.util.serverTimestampMillis

class NotificationReadState {
    private val receipts = mutableMapOf<Pair<String, Int>, Long>()

    fun record(result: NotificationMutationResult) {
        val markedAt = parse(result.readAt) ?: return
        val key = result.tab to result.id
        val current = receipts[key]
        // An unparsable readAt is dropped, and an older receipt never replaces a newer one.
        if (current == null || markedAt > current) receipts[key] = markedAt
    }

    fun apply(tab: String, items: List<NotificationItem>): List<NotificationItem> {
        return items.map { item ->
            // A receipt stored under id 0 covers the whole tab.
            val receiptAt = listOfNotNull(receipts[tab to 0], receipts[tab to item.id]).maxOrNull()
            val createdAt = parse(item.createdAt)
            // Example: a receipt at 1000 marks an item created at 900 read, but one created at
            // 1100 stays unread.
            if (item.read || receiptAt == null || createdAt == null || createdAt > receiptAt) {
                item
            } else {
                item.copy(read = true)
            }
        }
    }

    private fun parse(value: String): Long? = serverTimestampMillis(value)
}
