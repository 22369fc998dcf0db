/*
 * Serializable logout-all payload whose revoked flag falls back to false when decoded input omits
 * it.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LogoutAllPayload(
    val revoked: Boolean = false,
)
