/*
 * Adds the current access token to outgoing API calls, but only on paths that AuthRequestPolicy
 * says need account context, and never on credential exchanges. It reads the session generation
 * before and after each call, so a response never crosses an account change.
 */
package com.mitato.android.core.auth

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class AuthHeaderInterceptor(
    private val sessionStore: SessionCredentials,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!ApiOrigin.accepts(request.url)) return chain.proceed(request)
        val path = request.url.encodedPath
        if (AuthRequestPolicy.isCredentialExchange(path)) return chain.proceed(request)
        if (!AuthRequestPolicy.needsAccountContext(path, request.method)) return chain.proceed(request)

        val session = sessionStore.snapshot()
        val guard = request.tag(ApiSessionGuard::class.java)
        // A tagged guard from an older generation or another user fails the call before anything
        // is sent.
        if (guard != null && !guard.matches(session)) {
            throw IOException("Account changed before queued write")
        }
        val token = session.accessToken
        if (token.isBlank()) return chain.proceed(request)
        val signed = request.newBuilder().tag(AuthSession::class.java, session)
        if (request.header("Authorization") == null) signed.header("Authorization", "Bearer $token")
        if (request.header("X-MitaTo-Token") == null) signed.header("X-MitaTo-Token", token)
        signed.header("Cache-Control", "no-store, no-cache")
        signed.header("Pragma", "no-cache")
        val response = chain.proceed(signed.build())
        // If the store moved to a new generation while the call ran, the response is closed and
        // dropped instead of being returned under the new account.
        if (sessionStore.snapshot().generation != session.generation) {
            response.close()
            throw IOException("Account changed during request")
        }
        return response
    }
}
