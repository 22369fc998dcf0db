package com.mitato.android.core.model

import kotlinx.serialization.Serializable

/**
 * The reply of login, register and quick-connect consume: the account and the tokens that
 * AuthSessionStore.save stores together.
 */
@Serializable
data class AuthPayload(
    val user: AccountUser = AccountUser(),
    val tokens: AuthTokens = AuthTokens(),
)
