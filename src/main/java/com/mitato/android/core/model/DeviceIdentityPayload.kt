/*
 * Serializable device description; every field has a default, so missing keys still decode, and
 * appVersion is encoded as app_version.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceIdentityPayload(
    val uuid: String = "",
    val name: String = "",
    val platform: String = "android",
    @SerialName("app_version")
    val appVersion: String = "",
)
