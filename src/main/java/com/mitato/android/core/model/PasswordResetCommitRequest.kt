package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Names the verified challenge and the new password; neither has a default.
 */
@Serializable
data class PasswordResetCommitRequest(
    @SerialName("challenge_id") val challengeId: String,
    val password: String,
)
