/*
 * Request body holding one tab string, which has no default, so decoding requires it.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NotificationReadAllRequest(
    val tab: String,
)
