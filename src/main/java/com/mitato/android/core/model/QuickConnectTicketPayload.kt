/*
 * Carries a quick-connect ticket decoded from JSON with snake_case keys.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as empty strings or zero.
 */
@Serializable
data class QuickConnectTicketPayload(
    @SerialName("request_id") val requestId: String = "",
    @SerialName("qr_payload") val qrPayload: String = "",
    val code: String = "",
    @SerialName("expires_in") val expiresIn: Int = 0,
    @SerialName("expires_at") val expiresAt: String = "",
)
