/*
 * Holds one login's tokens, expiry instants and user; loggedIn needs both tokens non-blank and a
 * user, and generation tells successive sessions apart.
 */
package com.mitato.android.core.auth

import com.mitato.android.core.model.AccountUser

data class AuthSession(
    val generation: Long = 0L,
    val accessToken: String = "",
    val refreshToken: String = "",
    val accessExpiresAt: Long = 0L,
    val refreshExpiresAt: Long = 0L,
    val user: AccountUser? = null,
) {
    val loggedIn: Boolean
        get() = accessToken.isNotBlank() && refreshToken.isNotBlank() && user != null
}
