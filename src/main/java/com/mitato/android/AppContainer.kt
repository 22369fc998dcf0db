/*
 * Builds the app's shared objects once from the application context and wires them together.
 * Property initializers run top to bottom, so each may only use properties set above it. The
 * session store and device identity feed the API client, which backs the account, notification,
 * content, media and distribution repositories. Playback saves go through an unbounded queue
 * drained by one IO coroutine, and the cloud progress sync shares that scope.
 */
package com.mitato.android

import android.content.Context
import android.util.Log
import com.mitato.android.core.account.AccountRepository
import com.mitato.android.core.account.DeviceIdentity
import com.mitato.android.core.auth.AuthSessionStore
import com.mitato.android.core.data.ContentRepository
import com.mitato.android.core.data.GuestVoteStore
import com.mitato.android.core.data.MediaRepository
import com.mitato.android.core.download.DownloadRepository
import com.mitato.android.core.network.ApiClient
import com.mitato.android.core.network.MitatoApi
import com.mitato.android.core.network.requireData
import com.mitato.android.core.notifications.FirebaseCoordinator
import com.mitato.android.core.notifications.NotificationConsentManager
import com.mitato.android.core.notifications.NotificationRepository
import com.mitato.android.core.progress.CloudProgressSync
import com.mitato.android.core.progress.ProgressRepository
import com.mitato.android.core.release.AndroidDistributionStorage
import com.mitato.android.core.release.AppDistributionRepository
import com.mitato.android.core.settings.PlaybackDownloadPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class AppContainer(
    context: Context
) {
    /**
     * Holding the application context rather than the passed one keeps this long-lived container
     * from retaining an Activity.
     */
    private val appContext = context.applicationContext

    val authSessionStore = AuthSessionStore(appContext)
    val deviceIdentity = DeviceIdentity(appContext)
    private val api: MitatoApi = ApiClient.create(authSessionStore, deviceIdentity, appContext)
    val appDistributionRepository = AppDistributionRepository(
        fetch = { api.apps().requireData() },
        storage = AndroidDistributionStorage(appContext)
    )
    val accountRepository = AccountRepository(api, authSessionStore, deviceIdentity)
    val notificationRepository = NotificationRepository(api, deviceIdentity)
    val notificationConsentManager = NotificationConsentManager(appContext)
    val firebaseCoordinator = FirebaseCoordinator(
        context = appContext,
        repository = notificationRepository,
        consentManager = notificationConsentManager,
        sessions = authSessionStore.session
    )
    /**
     * The bound references to accountRepository capture it now, so it must be initialized above
     * this line.
     */
    val contentRepository = ContentRepository(
        api = api,
        sessionStore = authSessionStore,
        onFavoriteChanged = accountRepository::favoriteChanged,
        favoriteWindow = accountRepository::favoriteWindow,
        guestVotes = GuestVoteStore(appContext)
    )
    val mediaRepository = MediaRepository(api, authSessionStore)
    val progressRepository = ProgressRepository(appContext)
    /**
     * SupervisorJob keeps one failed child from cancelling the save loop or other work launched in
     * this scope.
     */
    private val playbackPersistenceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Declared before init so the consumer coroutine below sees an initialized channel; UNLIMITED
     * means senders never wait for a slow save.
     */
    private val playbackSaves = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        // Runs queued playback saves one after another; a failing save is logged and skipped.
        playbackPersistenceScope.launch {
            for (save in playbackSaves) {
                try {
                    save()
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so it ends the loop instead of being logged as a
                    // failed save.
                    throw error
                } catch (error: Exception) {
                    Log.w("MitaToProgress", "local_save_failed type=${error::class.java.simpleName}")
                }
            }
        }
    }

    internal fun persistPlayback(save: suspend () -> Unit) {
        // Non-suspending: with an unlimited buffer, trySend only fails if the channel is closed,
        // and its result is ignored, so saves run one at a time in call order.
        playbackSaves.trySend(save)
    }
    /**
     * Receives the shared scope, a check that a submission's session still matches the current
     * auth snapshot, and an upload that forwards each progress field plus that session to
     * accountRepository.saveProgress.
     */
    val cloudProgressSync = CloudProgressSync(
        playbackPersistenceScope,
        { session -> session.matches(authSessionStore.snapshot()) },
        { submission ->
            val progress = submission.progress
            accountRepository.saveProgress(
                postId = submission.postId,
                mediaKey = progress.mediaKey,
                season = progress.season,
                episode = progress.episode,
                variant = progress.variant,
                positionMs = progress.positionMs,
                durationMs = progress.durationMs,
                completed = progress.completed,
                session = submission.session
            )
        }
    )
    val playbackDownloadPreferences = PlaybackDownloadPreferences(appContext)
    val downloadRepository = DownloadRepository(appContext, mediaRepository)
}
