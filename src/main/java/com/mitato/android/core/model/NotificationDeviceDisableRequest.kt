/*
 * A request body that carries only a device UUID, sent as device_uuid.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The field has no default, so every instance must name a UUID.
 */
@Serializable
data class NotificationDeviceDisableRequest(
    @SerialName("device_uuid") val deviceUuid: String,
)
