/*
 * Serializable approval record that maps the snake_case keys request_id and device_name; every
 * field defaults to an empty string, so absent keys still decode.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuickConnectPairingApprovalPayload(
    @SerialName("request_id")
    val requestId: String = "",
    val status: String = "",
    @SerialName("device_name")
    val deviceName: String = "",
    val platform: String = "",
)
