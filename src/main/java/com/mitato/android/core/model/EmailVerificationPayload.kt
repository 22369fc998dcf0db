package com.mitato.android.core.model

import kotlinx.serialization.Serializable

/**
 * Carries the account as it stands after the confirmation, with emailVerified updated.
 */
@Serializable
data class EmailVerificationPayload(
    val user: AccountUser = AccountUser(),
)
