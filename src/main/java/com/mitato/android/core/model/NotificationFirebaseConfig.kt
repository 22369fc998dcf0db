package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields stay null when absent: a null topic keeps the stored or default one, and a null
 * flag leaves the topic to the user's consent.
 */
@Serializable
data class NotificationFirebaseConfig(
    @SerialName("public_topic") val publicTopic: String? = null,
    val enabled: Boolean? = null,
)
