package com.mitato.android.core.network

import android.content.Context
import com.mitato.android.core.account.DeviceIdentity
import com.mitato.android.core.analytics.HexaAnalytics
import com.mitato.android.core.auth.ApiOrigin
import com.mitato.android.core.auth.AuthHeaderInterceptor
import com.mitato.android.core.auth.AuthSession
import com.mitato.android.core.auth.SessionCredentials
import com.mitato.android.core.model.RefreshRequestPayload
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiClient {
    /**
     * Unknown keys are skipped so the server can add fields; defaults are encoded because several
     * requests mean their default values (a cleared vote of 0, page 1).
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * The API client. OkHttp's own redirects are off, because ApiRedirectInterceptor only follows
     * the ones that stay on the API origin and keep the request's meaning.
     */
    fun create(store: SessionCredentials, deviceIdentity: DeviceIdentity, context: Context): MitatoApi {
        val appContext = context.applicationContext
        val userAgent = "MitaTo-Android/${deviceIdentity.payload().appVersion}"
        val identify = Interceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
        }
        // The refresh goes out on a client of its own, so it never queues behind the requests
        // that are waiting for it.
        val refreshApi = retrofit(
            OkHttpClient.Builder()
                .followRedirects(false)
                .addInterceptor(identify)
                .build(),
        )
        val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(identify)
            // The network is keyed before the request, so a policy is only kept for the network
            // it arrived on.
            .addInterceptor { chain ->
                val network = HexaAnalytics.network(appContext)
                chain.proceed(chain.request()).also { HexaAnalytics.observeResponse(appContext, network, it) }
            }
            .addInterceptor(ServerBackoffInterceptor())
            .addInterceptor(ApiRedirectInterceptor(store))
            .addInterceptor(SessionRefreshInterceptor(store, refreshApi))
            .addInterceptor(AuthHeaderInterceptor(store))
            .build()
        return retrofit(client)
    }

    private fun retrofit(client: OkHttpClient): MitatoApi =
        Retrofit.Builder()
            .baseUrl(ApiOrigin.base)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(MitatoApi::class.java)
}

/**
 * Answers a 401 to a request that carried the session's token with one refresh through
 * auth/refresh, then sends the request once more, signed with the new token. A refresh token the
 * server refuses ends the session.
 */
private class SessionRefreshInterceptor(
    private val store: SessionCredentials,
    private val refreshApi: MitatoApi,
) : Interceptor {
    private val lock = Any()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        // AuthHeaderInterceptor tags each request it signs with the session it used.
        val sent = response.request.tag(AuthSession::class.java)
        if (response.code != 401 || sent == null || !refresh(sent)) return response
        response.close()
        return chain.proceed(request)
    }

    private fun refresh(sent: AuthSession): Boolean = synchronized(lock) {
        val current = store.snapshot()
        if (!current.loggedIn || current.generation != sent.generation) return false
        // Another request refreshed the session while this one waited for the lock.
        if (current.accessToken != sent.accessToken) return true
        val tokens = try {
            runBlocking { refreshApi.refresh(RefreshRequestPayload(current.refreshToken)) }.requireData().tokens
        } catch (error: CancellationException) {
            return false
        } catch (error: HttpException) {
            // A 4xx means the refresh token itself was refused; a 5xx says nothing about it.
            if (error.code() in 400..499) store.clearIfCurrentBlocking(current.refreshToken, current.generation)
            return false
        } catch (error: ApiException) {
            store.clearIfCurrentBlocking(current.refreshToken, current.generation)
            return false
        } catch (error: Exception) {
            // Offline or an unreadable reply: the session stays for a later try.
            return false
        }
        tokens.accessToken.isNotBlank() && store.saveTokensBlocking(tokens, current.refreshToken, current.generation)
    }
}
