/*
 * Decodes notification counters from JSON; the key "public" fills publicMessages, and any absent
 * count becomes zero.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationCounts(
    val fresh: Int = 0,
    @SerialName("public")
    val publicMessages: Int = 0,
    val personal: Int = 0,
    val total: Int = 0,
)
