/*
 * Serializable pair of a tab string and an integer id.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NotificationReadRequest(
    val tab: String,
    val id: Int,
)
