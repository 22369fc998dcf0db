/*
 * Pins a request to the signed-in user id and session generation; from yields null unless the user
 * id is positive, and matches fails after logout, a user switch or any generation change.
 */
package com.mitato.android.core.auth

data class ApiSessionGuard(
    val userId: Int,
    val generation: Long,
) {
    fun matches(session: AuthSession): Boolean =
        session.loggedIn && session.user?.id == userId && session.generation == generation

    companion object {
        fun from(session: AuthSession): ApiSessionGuard? =
            if (session.loggedIn && session.user?.id?.takeIf { it > 0 } != null) {
                ApiSessionGuard(session.user.id, session.generation)
            } else {
                null
            }
    }
}
