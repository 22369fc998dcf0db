/*
 * Provides the session snapshot and issues and releases per-post favorite mutation ids, with each
 * call checked against an ApiSessionGuard.
 */
package com.mitato.android.core.auth

interface FavoriteSession {
    fun snapshot(): AuthSession
    suspend fun favoriteAcknowledged(
        expected: ApiSessionGuard,
        postId: Int,
        favorite: Boolean,
        token: String,
    )

    suspend fun favoriteMutationId(
        expected: ApiSessionGuard,
        postId: Int,
        favorite: Boolean,
    ): String
}
