package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A user shown in the likers, savers and commenters of a title. Every field has a default, so keys
 * missing from the payload decode as empty.
 */
@Serializable
data class EngagementUserSummary(
    val id: Int = 0,
    val username: String = "",
    val name: String = "",
    val avatar: String = "",
    @SerialName("identity_badges") val identityBadges: List<IdentityBadge> = emptyList(),
)
