/*
 * Serializable body that pairs a credential string with the device's identity payload.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class QuickConnectConsumeRequest(
    val credential: String,
    val device: DeviceIdentityPayload,
)
