/*
 * Holds an auth challenge response decoded with kotlinx.serialization, mapping snake_case JSON
 * keys onto Kotlin properties.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take defaults: empty strings, zero for expiresIn and resendAfter, and false for
 * alreadyVerified.
 */
@Serializable
data class AuthChallengePayload(
    @SerialName("challenge_id") val challengeId: String = "",
    @SerialName("expires_in") val expiresIn: Int = 0,
    @SerialName("resend_after") val resendAfter: Int = 0,
    val email: String = "",
    @SerialName("already_verified") val alreadyVerified: Boolean = false,
)
