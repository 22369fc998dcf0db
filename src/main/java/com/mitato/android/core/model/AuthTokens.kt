package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Lifetimes are in seconds from the moment of issue. Every field has a default, so a reply
 * without tokens decodes to blank tokens, which the session treats as logged out.
 */
@Serializable
data class AuthTokens(
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("refresh_token") val refreshToken: String = "",
    @SerialName("expires_in") val expiresIn: Int = 0,
    @SerialName("refresh_expires_in") val refreshExpiresIn: Int = 0,
)
