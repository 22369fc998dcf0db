/*
 * Holds one notification decoded with kotlinx.serialization; since every property has a default,
 * keys absent from the input decode to empty strings, zero, false or a default destination.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three snake_case keys are mapped to their camelCase properties through SerialName.
 */
@Serializable
data class NotificationItem(
    val id: Int = 0,
    val kind: String = "",
    @SerialName("source_type") val sourceType: String = "",
    val badge: String = "",
    val title: String = "",
    @SerialName("short_text") val shortText: String = "",
    val body: String = "",
    val image: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val read: Boolean = false,
    val destination: NotificationDestination = NotificationDestination(),
)
