package com.mitato.android.core.model

import kotlinx.serialization.Serializable

/**
 * A reply without the reset flag decodes as false, meaning the password was not changed.
 */
@Serializable
data class PasswordResetCommitPayload(
    val reset: Boolean = false,
)
