/*
 * Keeps Firebase push state in line with user consent and the signed-in session: it reconciles the
 * topic subscription first, then registers or disables the device on the server. Every caller
 * funnels into one conflated channel drained by a single IO coroutine, so passes never overlap and
 * bursts collapse into one pending pass. A second coroutine watches session changes and queues a
 * pass each time. The token and topic persist in private preferences, and a revision counter under
 * a lock shows whether onNewToken stored a newer token during a fetch.
 */
package com.mitato.android.core.notifications

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.mitato.android.core.auth.ApiSessionGuard
import com.mitato.android.core.auth.AuthSession
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Serializes push-related side effects through a single conflated request channel.
 *
 * Each request runs a complete reconciliation of the topic subscription and the device registration.
 */
class FirebaseCoordinator(
    context: Context,
    private val repository: NotificationRepository,
    private val consentManager: NotificationConsentManager,
    private val sessions: StateFlow<AuthSession>,
) {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val started = AtomicBoolean(false)
    private val tokenRevision = AtomicLong(0)
    private val tokenGuard = Any()
    /**
     * CONFLATED holds at most one pending request, so any number of trySend calls during a running
     * pass yield exactly one follow-up pass, and trySend never suspends.
     */
    private val requests = Channel<Unit>(Channel.CONFLATED)
    private val deviceSync = NotificationDeviceSync()
    /**
     * Last topic name and subscribed flag that fully succeeded; only the consumer coroutine reads
     * or writes it, so no locking is used.
     */
    private var confirmedTopic: Pair<String, Boolean>? = null

    fun start() {
        // The compareAndSet lets the collectors launch at most once; if no FirebaseApp exists,
        // nothing starts and syncNow queues nothing.
        if (!firebaseAvailable() || !started.compareAndSet(false, true)) return
        scope.launch {
            for (request in requests) {
                try {
                    syncNowInternal()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so cancelling the scope ends the loop; any other
                    // failure is dropped so later requests are still served.
                    throw e
                } catch (e: Exception) {
                    // Ignored; the next request runs a full pass again.
                }
            }
        }
        scope.launch {
            // Keying on generation as well as user id (0 when signed out) queues a pass even when
            // the same user gets a new session, and the first emission queues the initial pass.
            sessions
                .map { it.generation to (it.user?.id ?: 0) }
                .distinctUntilChanged()
                .collect { (_, userId) ->
                    PushNotifications.clearOtherAccounts(appContext, userId)
                    requests.trySend(Unit)
                }
        }
    }

    fun syncNow() {
        start()
        if (started.get()) requests.trySend(Unit)
    }

    fun enablePush() {
        consentManager.accept()
        syncNow()
    }

    fun suspendForMissingPlatformPermission() = syncNow()

    fun disablePush() {
        consentManager.decline()
        syncNow()
    }

    fun onNewToken(token: String) {
        val normalized = token.trim()
        if (normalized.isBlank()) return
        synchronized(tokenGuard) {
            // The write and the revision bump share the lock with the token choice in
            // syncNowInternal, so a pass sees both changes or neither.
            preferences.edit().putString(KEY_TOKEN, normalized).apply()
            tokenRevision.incrementAndGet()
        }
        syncNow()
    }

    private suspend fun syncNowInternal() {
        if (!firebaseAvailable()) return
        val desired = consentManager.canReceivePush()
        // Auto-init is only ever switched on here; declining consent leaves it as it was.
        if (desired) FirebaseMessaging.getInstance().isAutoInitEnabled = true
        try {
            syncTopic(desired)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Topic failures do not block the device registration below.
        }
        // Without a session guard only the topic is reconciled.
        val guard = ApiSessionGuard.from(sessions.value) ?: return
        // Checked before and inside device calls, so a session switch or consent flip mid-pass
        // abandons the stale work.
        fun stillCurrent() = guard.matches(sessions.value) && consentManager.canReceivePush() == desired
        if (!stillCurrent()) return

        if (!desired) {
            deviceSync.sync(guard, "", ::stillCurrent) { repository.disableDevice(guard) }
            return
        }

        val startingRevision = tokenRevision.get()
        val fetchedToken =
            try {
                FirebaseMessaging.getInstance().token.awaitPushTask().trim()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // If fetching fails, the last stored token is used instead.
                preferences.getString(KEY_TOKEN, "").orEmpty().trim()
            }
        val token = synchronized(tokenGuard) {
            val current =
                if (startingRevision == tokenRevision.get()) {
                    fetchedToken
                } else {
                    preferences.getString(KEY_TOKEN, "").orEmpty()
                }
            if (current.isNotBlank()) {
                preferences.edit().putString(KEY_TOKEN, current).apply()
            }
            current
        }
        if (token.isBlank() || !stillCurrent()) return

        // Also abandons registration once a newer token has replaced this one in preferences.
        fun tokenStillCurrent(): Boolean = stillCurrent() && preferences.getString(KEY_TOKEN, "") == token
        deviceSync.sync(guard, token, ::tokenStillCurrent) { repository.registerDevice(token, guard) }
    }

    private suspend fun syncTopic(enabled: Boolean) {
        val messaging = FirebaseMessaging.getInstance()
        val config =
            try {
                repository.firebaseConfig()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        val previousTopic = preferences.getString(KEY_TOPIC, "").orEmpty()
        val topic =
            config
                ?.publicTopic
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: previousTopic.ifBlank { DEFAULT_PUBLIC_TOPIC }
        // A server config with enabled false forces unsubscribe despite consent; a failed config
        // fetch (null) does not block subscribing.
        val desired = topic to (enabled && (config?.enabled != false))
        // Skips all network calls when this exact state was already confirmed.
        if (confirmedTopic == desired) return
        // Cleared first so an exception in the calls below leaves nothing confirmed and the next
        // pass retries.
        confirmedTopic = null
        // Drop the old topic before subscribing under the new name.
        if (previousTopic.isNotBlank() && previousTopic != topic) {
            messaging.unsubscribeFromTopic(previousTopic).awaitPushTask()
        }
        if (!desired.second) {
            messaging.unsubscribeFromTopic(topic).awaitPushTask()
        } else {
            messaging.subscribeToTopic(topic).awaitPushTask()
        }
        // Saved only after the calls succeed, so the old name stays stored for the unsubscribe on
        // the next pass.
        preferences.edit().putString(KEY_TOPIC, topic).apply()
        confirmedTopic = desired
    }

    private fun firebaseAvailable(): Boolean = FirebaseApp.getApps(appContext).isNotEmpty()

    companion object {
        private const val PREFERENCES = "mitato_notifications"
        private const val KEY_TOKEN = "fcm_registration_token"
        private const val KEY_TOPIC = "public_topic"
        private const val DEFAULT_PUBLIC_TOPIC = "mitato_public"
    }
}

private suspend fun <T> Task<T>.awaitPushTask(): T {
    // Waits at most 12 seconds; a timeout or a cancelled Task both surface as IOException.
    val result = withTimeoutOrNull(12_000L) {
        // Wrapping the result lets a legitimately null T differ from the null withTimeoutOrNull
        // returns on timeout.
        PushTaskValue(suspendCancellableCoroutine<T> { continuation ->
            addOnSuccessListener { value ->
                if (continuation.isActive) continuation.resume(value)
            }
            addOnFailureListener { error ->
                if (continuation.isActive) continuation.resumeWithException(error)
            }
            addOnCanceledListener {
                if (continuation.isActive) continuation.resumeWithException(IOException("Firebase task cancelled"))
            }
        })
    } ?: throw IOException("Firebase task timed out")
    return result.value
}

private class PushTaskValue<T>(val value: T)
