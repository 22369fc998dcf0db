/*
 * Serializable ticket request whose single field, written under the key source_client, defaults to
 * android.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuickConnectTicketRequest(
    @SerialName("source_client") val sourceClient: String = "android",
)
