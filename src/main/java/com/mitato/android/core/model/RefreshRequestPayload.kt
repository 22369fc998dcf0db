/*
 * Serializable body holding one refresh token, written under the key refresh_token rather than
 * refreshToken.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequestPayload(
    @SerialName("refresh_token")
    val refreshToken: String
)
