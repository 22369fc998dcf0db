/*
 * Serializable body that carries only the credential string, with no device details.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class QuickConnectPairingApprovalRequest(
    val credential: String,
)
