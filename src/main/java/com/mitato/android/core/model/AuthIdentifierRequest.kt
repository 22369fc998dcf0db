/*
 * Serializable request body holding one identifier, sent under the key identifier.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthIdentifierRequest(
    val identifier: String,
)
