/*
 * Serializable badge record whose fields each fall back to zero or empty defaults when absent.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized key icon_url is read into iconUrl.
 */
@Serializable
data class IdentityBadge(
    val id: Int = 0,
    val type: String = "",
    val name: String = "",
    @SerialName("icon_url") val iconUrl: String = ""
)
