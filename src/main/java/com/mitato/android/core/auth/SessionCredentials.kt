package com.mitato.android.core.auth

import com.mitato.android.core.model.AuthTokens

/**
 * What the HTTP layer needs of the session: the current snapshot, and compare-and-set writes for
 * a token refresh. The blocking forms exist because OkHttp interceptors run on plain threads.
 */
interface SessionCredentials {
    fun snapshot(): AuthSession

    /** Stores refreshed tokens only while [generation] and [expectedRefresh] still hold. */
    fun saveTokensBlocking(tokens: AuthTokens, expectedRefresh: String, generation: Long): Boolean

    /** Signs out only while [generation] and [expectedRefresh] still hold. */
    fun clearIfCurrentBlocking(expectedRefresh: String, generation: Long)
}
