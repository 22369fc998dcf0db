/*
 * Serializable registration body whose six fields have no defaults, so all are required, with
 * device nested as a DeviceIdentityPayload.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequestPayload(
    val email: String,
    val password: String,
    val name: String,
    val username: String,
    val phone: String,
    val device: DeviceIdentityPayload
)
