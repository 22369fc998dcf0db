/*
 * Holds an optional tab and mutation receipt, both null by default.
 */
package com.mitato.android.core.notifications

import com.mitato.android.core.model.NotificationMutationResult

data class NotificationChange(
    val tab: String? = null,
    val receipt: NotificationMutationResult? = null,
)
