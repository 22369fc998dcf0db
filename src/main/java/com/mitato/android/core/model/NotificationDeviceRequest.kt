package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Registers this install's push token under its device UUID.
 */
@Serializable
data class NotificationDeviceRequest(
    @SerialName("device_uuid") val deviceUuid: String,
    @SerialName("push_token") val pushToken: String,
    val platform: String,
    @SerialName("client_version") val clientVersion: String,
)
