/*
 * Follows API redirects inside the interceptor, tied to the account generation read when the
 * request starts. intercept loops, proceeding and handing each response to redirectTarget, which
 * gives a next URL only for bodiless GET or HEAD redirects that stay within ApiOrigin, avoid
 * credential-exchange paths and keep the original query values; any other response goes back to
 * the caller. Each followed redirect closes the previous response before re-sending.
 */
package com.mitato.android.core.network

import com.mitato.android.core.auth.ApiOrigin
import com.mitato.android.core.auth.AuthRequestPolicy
import com.mitato.android.core.auth.SessionCredentials
import java.io.IOException
import java.net.ProtocolException
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class ApiRedirectInterceptor(
    private val credentials: SessionCredentials,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val snapshot = credentials.snapshot()
        val generation = snapshot.generation
        var request = chain.request()
        // Fragment-free URLs are tracked so that a redirect back to any earlier URL counts as a
        // loop.
        val visited = mutableSetOf(
            request.url.newBuilder().fragment(null).build(),
        )
        var redirectCount = 0
        while (true) {
            // Checked before and after proceed, so a generation change in either window aborts,
            // closing any response already received.
            if (credentials.snapshot().generation != generation) {
                throw IOException("Account changed during API request")
            }
            val response = chain.proceed(request)
            if (credentials.snapshot().generation != generation) {
                response.close()
                throw IOException("Account changed during API request")
            }
            val nextUrl = redirectTarget(request, response) ?: return response
            response.close()
            redirectCount += 1
            // Five hops are allowed; the sixth, or any repeat of a visited URL, fails with
            // ProtocolException.
            if (redirectCount > MAX_REDIRECTS || !visited.add(nextUrl)) {
                throw ProtocolException("Too many API redirects")
            }
            request = request.newBuilder().url(nextUrl).build()
        }
    }

    private fun redirectTarget(request: Request, response: Response): HttpUrl? {
        if (response.code !in REDIRECT_CODES ||
            request.method !in setOf("GET", "HEAD") ||
            request.body != null ||
            !ApiOrigin.accepts(request.url) ||
            isCredentialExchange(request.url)
        ) return null
        val value = response.header("Location")?.takeIf { it.isNotBlank() } ?: return null
        // A relative Location resolves against the current URL; if it cannot be resolved, the
        // response is returned unfollowed.
        val target = request.url.resolve(value)
            ?.newBuilder()
            ?.fragment(null)
            ?.build()
            ?: return null
        if (!ApiOrigin.accepts(target) || isCredentialExchange(target)) return null
        // Every non-blank query value of the original request must survive the redirect unchanged.
        request.url.queryParameterNames.forEach { name ->
            val required = request.url.queryParameterValues(name)
                .filterNot { it.isNullOrBlank() }
            // Example: original ?id=7&q= requires only id=[7], since blank q is dropped; a target
            // lacking id or with id=8 is refused.
            if (required.isNotEmpty() && required != target.queryParameterValues(name)) return null
        }
        return target
    }

    private fun isCredentialExchange(url: HttpUrl): Boolean =
        AuthRequestPolicy.isCredentialExchange(url.encodedPath.trimEnd(*charArrayOf()))

    private companion object {
        const val MAX_REDIRECTS = 5
        val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
    }
}
