/*
 * Serializes the chosen avatar under JSON key avatar_choice, which has no default.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AvatarUpdateRequest(
    @SerialName("avatar_choice") val avatarChoice: String,
)
