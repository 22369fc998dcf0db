/*
 * Serializable request body that pairs a code with the challenge it answers.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthChallengeRequest(
    @SerialName("challenge_id")
    val challengeId: String,
    val code: String,
)
