package com.mitato.android.core.model

import kotlinx.serialization.Serializable

// --- Clear Account Data ---

@Serializable
data class ClearAccountDataPayload(
    val cleared: Boolean = false,
)
