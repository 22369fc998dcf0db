/*
 * Serializable wrapper around AuthTokens; a missing tokens key decodes as AuthTokens().
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RefreshPayload(
    val tokens: AuthTokens = AuthTokens()
)
