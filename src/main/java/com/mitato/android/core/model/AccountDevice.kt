package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One signed-in device of the account, as registered through DeviceIdentityPayload. Every field
 * has a default, so keys missing from the payload decode as empty.
 */
@Serializable
data class AccountDevice(
    @SerialName("device_uuid") val deviceUuid: String = "",
    val name: String = "",
    val platform: String = "",
    @SerialName("app_version") val appVersion: String = "",
    @SerialName("last_seen_at") val lastSeenAt: String = "",
)
