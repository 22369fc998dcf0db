/*
 * Decoded verification result.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If verified or expires_in is absent, it decodes as false or zero.
 */
@Serializable
data class AuthCodeVerifiedPayload(
    val verified: Boolean = false,
    @SerialName("expires_in")
    val expiresIn: Int = 0,
)
