package com.mitato.android.feature.detail

import com.mitato.android.core.auth.AuthSession
import kotlinx.coroutines.flow.FlowCollector

/** Maps each auth session to the signed-in user's id, or 0 when signed out. */
class SessionUserIdCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<AuthSession> {
    override suspend fun emit(value: AuthSession) {
        // A logged-in session with a null user also yields 0, the same as signed out.
        val resolvedUserId = if (value.loggedIn) value.user?.id ?: 0 else 0
        downstream.emit(resolvedUserId)
    }
}
