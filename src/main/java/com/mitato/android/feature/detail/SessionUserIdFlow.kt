/*
 * Maps a flow of auth sessions to a flow of user ids by wrapping each collector in
 * SessionUserIdCollector. A new upstream collection starts on every collect call.
 */
package com.mitato.android.feature.detail

import com.mitato.android.core.auth.AuthSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionUserIdFlow(
    private val upstream: Flow<AuthSession>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(SessionUserIdCollector(collector))
    }
}
