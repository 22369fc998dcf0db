/*
 * Serializable result of clearing account data; cleared stays false when omitted.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ClearAccountDataPayload(
    val cleared: Boolean = false,
)
