/*
 * Pairs one page of notification items with its page metadata.
 */
package com.mitato.android.core.notifications

import com.mitato.android.core.model.NotificationItem
import com.mitato.android.core.model.PageMeta

data class NotificationPage(
    val items: List<NotificationItem>,
    val meta: PageMeta
)
