/*
 * Serializable login body pairing an identifier and password with a nested device identity
 * payload.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequestPayload(
    val identifier: String,
    val password: String,
    val device: DeviceIdentityPayload,
)
