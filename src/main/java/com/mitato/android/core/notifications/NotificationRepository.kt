/*
 * Wraps the notification endpoints of the API for one device, using the identity's uuid whenever
 * the device is registered or disabled. The push config is cached behind a mutex so that callers
 * running at the same time share one fetch. Calls that change read state or delete notifications
 * report it on the changes flow, so that observers can reload the affected tab.
 */
package com.mitato.android.core.notifications

import com.mitato.android.core.account.DeviceIdentity
import com.mitato.android.core.auth.ApiSessionGuard
import com.mitato.android.core.model.AccountPageRequest
import com.mitato.android.core.model.NotificationCounts
import com.mitato.android.core.model.NotificationDeviceDisableRequest
import com.mitato.android.core.model.NotificationDeviceRequest
import com.mitato.android.core.model.NotificationFirebaseConfig
import com.mitato.android.core.model.NotificationMutationResult
import com.mitato.android.core.model.NotificationReadAllRequest
import com.mitato.android.core.model.NotificationReadRequest
import com.mitato.android.core.model.PageMeta
import com.mitato.android.core.model.TitleNotificationSubscription
import com.mitato.android.core.network.MitatoApi
import com.mitato.android.core.network.requireData
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * clockMs defaults to a monotonic clock, so changes to the wall clock cannot extend or shorten the
 * cache lifetime.
 */
class NotificationRepository(
    private val api: MitatoApi,
    private val deviceIdentity: DeviceIdentity,
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000L }
) {
    private var cachedConfig: NotificationFirebaseConfig? = null
    // Holds the fetch time in clockMs units and is only read when cachedConfig is non-null.
    private var configAtMs = 0L
    private val configLock = Mutex()
    // The extra buffer lets tryEmit return without suspending; once eight undelivered changes are
    // buffered for a slow collector, further tryEmit calls return false and those changes are
    // lost.
    private val _changes = MutableSharedFlow<NotificationChange>(extraBufferCapacity = 8)

    val changes: SharedFlow<NotificationChange> = _changes.asSharedFlow()

    fun signalChanged(tab: String? = null) {
        _changes.tryEmit(NotificationChange(tab = tab))
    }

    // The config is cached for one minute.
    suspend fun firebaseConfig(): NotificationFirebaseConfig = configLock.withLock {
        // Suppose the config was fetched at 10,000 ms: a call at 69,999 reuses it, while a call at
        // 70,000 fetches it again.
        val cached = cachedConfig?.takeIf { clockMs() - configAtMs < 60_000L }
        if (cached != null) return@withLock cached

        // If requireData throws, the exception propagates, withLock releases the lock and the
        // previous cache fields stay unchanged.
        val response = api.notificationConfig().requireData()
        cachedConfig = response
        configAtMs = clockMs()
        response
    }

    suspend fun registerDevice(pushToken: String, session: ApiSessionGuard? = null): Boolean {
        // A blank token returns false without calling the API.
        if (pushToken.isBlank()) return false

        val response = api
            .registerNotificationDevice(
                NotificationDeviceRequest(
                    deviceUuid = deviceIdentity.uuid,
                    pushToken = pushToken,
                    platform = "android",
                    clientVersion = "1.0.24"
                ),
                session = session
            )
            .requireData()

        // Returns true only if the value is the Boolean true; a missing key or any other value
        // gives false.
        return response["registered"] == true
    }

    suspend fun disableDevice(session: ApiSessionGuard? = null): Boolean {
        val response = api
            .disableNotificationDevice(
                NotificationDeviceDisableRequest(deviceIdentity.uuid),
                session = session
            )
            .requireData()
        return response["disabled"] == true
    }

    suspend fun page(tab: String, page: Int, perPage: Int = 20): NotificationPage {
        val request = AccountPageRequest(page = page, perPage = perPage)
        // Any tab that is neither public nor personal, including unknown strings, is served by the
        // fresh endpoint.
        val response = when (tab) {
            TAB_PUBLIC -> api.publicNotifications(request)
            TAB_PERSONAL -> api.personalNotifications(request)
            else -> api.freshNotifications(request)
        }
        return NotificationPage(
            items = response.requireData(),
            meta = response.meta ?: PageMeta(page = page, perPage = perPage, total = 0, pages = page)
        )
    }

    suspend fun counts(): NotificationCounts = api.notificationCounts().requireData()

    suspend fun markAllRead(tab: String): NotificationMutationResult =
        api.markNotificationsRead(NotificationReadAllRequest(tab)).requireData().also {
            // The change is only emitted after the request succeeds, and it carries the server's
            // receipt.
            _changes.tryEmit(NotificationChange(tab = tab, receipt = it))
        }

    suspend fun markRead(tab: String, id: Int): NotificationMutationResult =
        api.markNotificationRead(NotificationReadRequest(tab, id)).requireData().also {
            _changes.tryEmit(NotificationChange(tab = tab, receipt = it))
        }

    suspend fun clearPersonal(): NotificationMutationResult =
        api.deletePersonalNotifications().requireData().also {
            // Unlike the read calls, this change carries only the tab and no receipt.
            signalChanged(TAB_PERSONAL)
        }

    suspend fun setTitleSubscription(postId: Int, enabled: Boolean): TitleNotificationSubscription =
        if (enabled) api.subscribeTitleNotifications(postId).requireData()
        else api.unsubscribeTitleNotifications(postId).requireData()

    companion object {
        const val TAB_FRESH = "fresh"
        const val TAB_PUBLIC = "public"
        const val TAB_PERSONAL = "personal"
    }
}
