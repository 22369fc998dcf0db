/*
 * Holds a decoded notification-change result; every field has a default, so absent keys still
 * decode.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only readAt is renamed, from read_at; the other keys match property names.
 */
@Serializable
data class NotificationMutationResult(
    val tab: String = "",
    val id: Int = 0,
    @SerialName("read_at") val readAt: String = "",
    val counts: NotificationCounts = NotificationCounts(),
    val deleted: Int = 0,
)
