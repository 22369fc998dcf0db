/*
 * Serializable wrapper that nests one AccountUser under a user key.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

/**
 * The default lets decoding succeed when the user key is missing.
 */
@Serializable
data class ProfileUpdatePayload(
    val user: AccountUser = AccountUser(),
)
