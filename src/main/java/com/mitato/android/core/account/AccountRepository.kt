package com.mitato.android.core.account

import com.mitato.android.core.auth.ApiSessionGuard
import com.mitato.android.core.auth.AuthSession
import com.mitato.android.core.auth.AuthSessionStore
import com.mitato.android.core.model.AccountCommentActivity
import com.mitato.android.core.model.AccountDevice
import com.mitato.android.core.model.AccountOverview
import com.mitato.android.core.model.AccountPageRequest
import com.mitato.android.core.model.AccountUser
import com.mitato.android.core.model.ApiEnvelope
import com.mitato.android.core.model.AuthAppearancePayload
import com.mitato.android.core.model.AuthChallengePayload
import com.mitato.android.core.model.AuthChallengeRequest
import com.mitato.android.core.model.AuthCodeVerifiedPayload
import com.mitato.android.core.model.AuthIdentifierRequest
import com.mitato.android.core.model.AuthPayload
import com.mitato.android.core.model.AvatarOption
import com.mitato.android.core.model.AvatarUpdateRequest
import com.mitato.android.core.model.ClearAccountDataPayload
import com.mitato.android.core.model.CloudHistoryItem
import com.mitato.android.core.model.CloudProgress
import com.mitato.android.core.model.CloudProgressItem
import com.mitato.android.core.model.DownloadActivityRequest
import com.mitato.android.core.model.EmailVerificationPayload
import com.mitato.android.core.model.FavoriteResult
import com.mitato.android.core.model.HonorsPayload
import com.mitato.android.core.model.LoginRequestPayload
import com.mitato.android.core.model.PageMeta
import com.mitato.android.core.model.PasswordChangePayload
import com.mitato.android.core.model.PasswordChangeRequest
import com.mitato.android.core.model.PasswordResetCommitRequest
import com.mitato.android.core.model.ProfileUpdateRequest
import com.mitato.android.core.model.ProgressLookupRequest
import com.mitato.android.core.model.ProgressUpdateRequest
import com.mitato.android.core.model.QuickConnectConsumeRequest
import com.mitato.android.core.model.QuickConnectPairingApprovalPayload
import com.mitato.android.core.model.QuickConnectPairingApprovalRequest
import com.mitato.android.core.model.QuickConnectTicketPayload
import com.mitato.android.core.model.QuickConnectTicketRequest
import com.mitato.android.core.model.RegisterRequestPayload
import com.mitato.android.core.model.StoryViewMutationPayload
import com.mitato.android.core.model.StoryViewsQueryRequest
import com.mitato.android.core.model.TitleCard
import com.mitato.android.core.model.UserListCreateRequest
import com.mitato.android.core.model.UserListMutationPayload
import com.mitato.android.core.model.UserListSummary
import com.mitato.android.core.model.UserListUpdateRequest
import com.mitato.android.core.network.MitatoApi
import com.mitato.android.core.network.requireData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The signed-in account: sign in and out, the account's own data under me/, and the saved-titles
 * snapshot the home screen shows. Sessions are stored by [AuthSessionStore]; every sign-in sends
 * this install's [DeviceIdentity].
 */
class AccountRepository(
    private val api: MitatoApi,
    private val store: AuthSessionStore,
    private val deviceIdentity: DeviceIdentity,
) {
    val session: StateFlow<AuthSession> = store.session

    private val _savedTitles = MutableStateFlow(SavedTitlesSnapshot())
    val savedTitles: StateFlow<SavedTitlesSnapshot> = _savedTitles.asStateFlow()
    private val savedTitlesLoad = Mutex()
    // Guards the snapshot, the change sequence and the changes seen while a load runs.
    private val savedTitlesLock = Any()
    private var changeSequence = 0L
    private var loadRunning = false
    private val changesDuringLoad = mutableListOf<SavedTitleChange>()
    // Runs the reload a favorite change asks for, outside the caller's coroutine.
    private val reloadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Both forms are called: a property by the home screen and workers, a function elsewhere.
    val isLoggedIn: Boolean
        @JvmName("loggedIn") get() = store.snapshot().loggedIn

    fun isLoggedIn(): Boolean = store.snapshot().loggedIn

    fun currentDeviceUuid(): String = deviceIdentity.uuid

    suspend fun authAppearance(): AuthAppearancePayload = api.authAppearance().requireData()

    suspend fun login(identifier: String, password: String): AccountOverview =
        signIn(api.login(LoginRequestPayload(identifier, password, deviceIdentity.payload())).requireData())

    suspend fun register(email: String, password: String, name: String, username: String, phone: String): AccountOverview =
        signIn(api.register(RegisterRequestPayload(email, password, name, username, phone, deviceIdentity.payload())).requireData())

    suspend fun loginWithQuickConnect(credential: String): AccountOverview =
        signIn(api.consumeQuickConnect(QuickConnectConsumeRequest(credential, deviceIdentity.payload())).requireData())

    // The overview holds only the user; callers refresh it from the server afterwards.
    private suspend fun signIn(payload: AuthPayload): AccountOverview {
        store.save(payload.user, payload.tokens)
        return AccountOverview(user = payload.user)
    }

    /**
     * Never throws for the server's sake: the local session is cleared even when the server cannot
     * be told.
     */
    suspend fun logout() {
        try {
            api.logout()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // The token is dropped locally either way; the server lets it expire.
        }
        store.clear()
    }

    suspend fun logoutAll() {
        api.logoutAll().requireData()
        store.clear()
    }

    /** Loads the account overview and keeps the stored user in step with it. */
    suspend fun refreshOverview(): AccountOverview {
        val guard = ApiSessionGuard.from(store.snapshot())
        val overview = api.me(session = guard).requireData()
        store.updateUser(overview.user, guard)
        return overview
    }

    suspend fun requestEmailVerification(): AuthChallengePayload = api.requestEmailVerification().requireData()

    suspend fun confirmEmailVerification(challengeId: String, code: String): EmailVerificationPayload =
        api.confirmEmailVerification(AuthChallengeRequest(challengeId, code)).requireData().also {
            store.updateUser(it.user)
        }

    suspend fun requestPasswordReset(identifier: String): AuthChallengePayload =
        api.requestPasswordReset(AuthIdentifierRequest(identifier)).requireData()

    suspend fun verifyPasswordReset(challengeId: String, code: String): AuthCodeVerifiedPayload =
        api.verifyPasswordReset(AuthChallengeRequest(challengeId, code)).requireData()

    suspend fun commitPasswordReset(challengeId: String, password: String): Boolean =
        api.commitPasswordReset(PasswordResetCommitRequest(challengeId, password)).requireData().reset

    /** When the server revokes the sessions with the old password, this one is signed out too. */
    suspend fun changePassword(currentPassword: String, newPassword: String): PasswordChangePayload =
        api.changePassword(PasswordChangeRequest(currentPassword, newPassword)).requireData().also {
            if (it.reauthRequired) store.clear()
        }

    suspend fun devices(): List<AccountDevice> = api.devices().requireData()

    suspend fun revokeDevice(uuid: String) = api.revokeDevice(uuid)

    suspend fun updateProfile(request: ProfileUpdateRequest): AccountUser =
        api.updateProfile(request).requireData().user.also { store.updateUser(it) }

    suspend fun updateAvatar(choice: String): AccountUser =
        api.updateAvatar(AvatarUpdateRequest(choice)).requireData().user.also { store.updateUser(it) }

    /** The choices come with the account itself; there is no endpoint of their own. */
    suspend fun avatarOptions(): List<AvatarOption> = api.me().requireData().user.avatarOptions

    suspend fun clearHistory(): ClearAccountDataPayload = api.clearHistory().requireData()

    suspend fun clearProgress(): ClearAccountDataPayload = api.clearProgress().requireData()

    suspend fun favorites(page: Int = 1): Pair<List<TitleCard>, PageMeta> =
        paged(page, api.favorites(AccountPageRequest(page = page)))

    suspend fun comments(page: Int = 1): Pair<List<AccountCommentActivity>, PageMeta> =
        paged(page, api.accountComments(AccountPageRequest(page = page)))

    suspend fun userLists(page: Int = 1): Pair<List<UserListSummary>, PageMeta> =
        paged(page, api.userLists(AccountPageRequest(page = page)))

    suspend fun history(page: Int = 1): Pair<List<CloudHistoryItem>, PageMeta> =
        paged(page, api.history(AccountPageRequest(page = page)))

    suspend fun cloudProgress(page: Int = 1, perPage: Int = AccountPageRequest().perPage): Pair<List<CloudProgressItem>, PageMeta> =
        paged(page, api.cloudProgress(AccountPageRequest(page = page, perPage = perPage)))

    // Without meta the page is taken as the last one.
    private fun <T> paged(page: Int, envelope: ApiEnvelope<List<T>>): Pair<List<T>, PageMeta> {
        val items = envelope.requireData()
        return items to (envelope.meta ?: PageMeta(page = page, perPage = items.size, total = items.size, pages = page))
    }

    /** The saved position of one title's media, or null when the account has none. */
    suspend fun progressFor(postId: Int, mediaKey: String): CloudProgress? =
        api.progressLookup(ProgressLookupRequest(postId, mediaKey)).requireData().progress

    suspend fun saveProgress(
        postId: Int,
        mediaKey: String,
        season: Int,
        episode: Double,
        variant: String,
        positionMs: Long,
        durationMs: Long,
        completed: Boolean,
        session: ApiSessionGuard,
    ) {
        api.setCloudProgress(
            postId,
            ProgressUpdateRequest(mediaKey, season, episode, variant, positionMs, durationMs, completed),
            session,
        ).requireData()
    }

    suspend fun recordCompletedDownload(postId: Int, mediaKey: String) {
        api.recordCompletedDownload(DownloadActivityRequest(postId, mediaKey)).requireData()
    }

    suspend fun userList(id: Int): UserListSummary = api.userList(id).requireData()

    suspend fun createUserList(title: String, visibility: String, itemIds: List<Int>): UserListSummary =
        api.createUserList(UserListCreateRequest(title, visibility, itemIds)).requireData()

    suspend fun updateUserList(id: Int, title: String, visibility: String): UserListSummary =
        api.updateUserList(id, UserListUpdateRequest(title, visibility)).requireData()

    suspend fun deleteUserList(id: Int) = api.deleteUserList(id)

    suspend fun addUserListItem(listId: Int, postId: Int): UserListMutationPayload =
        api.addUserListItem(listId, postId).requireData()

    suspend fun removeUserListItem(listId: Int, postId: Int) = api.removeUserListItem(listId, postId)

    suspend fun honors(): HonorsPayload = api.myHonors().requireData()

    suspend fun publicHonors(userId: Int): HonorsPayload = api.publicUserHonors(userId).requireData()

    suspend fun createQuickConnectTicket(): QuickConnectTicketPayload =
        api.createQuickConnectTicket(QuickConnectTicketRequest()).requireData()

    suspend fun approveQuickConnectPairing(credential: String): QuickConnectPairingApprovalPayload =
        api.approveQuickConnectPairing(QuickConnectPairingApprovalRequest(credential)).requireData()

    suspend fun markStoryViewed(id: Int): StoryViewMutationPayload = api.markStoryViewed(id).requireData()

    suspend fun viewedStoryIds(ids: List<Int>): Set<Int> =
        api.storyViews(StoryViewsQueryRequest(ids)).requireData().viewedIds.toSet()

    /** Points the saved-titles snapshot at this user; another user's titles are dropped. */
    fun bindSavedTitles(userId: Int) {
        synchronized(savedTitlesLock) {
            if (_savedTitles.value.userId != userId) _savedTitles.value = SavedTitlesSnapshot(userId = userId)
        }
    }

    /**
     * Loads the first [MAX_SAVED_TITLES] favorites unless they are already loaded for this user.
     * Favorite changes made while the load runs are applied on top of it in their order.
     */
    suspend fun ensureSavedTitles(force: Boolean = false) {
        val guard = ApiSessionGuard.from(store.snapshot()) ?: return
        savedTitlesLoad.withLock {
            val current = _savedTitles.value
            if (!force && current.loaded && current.userId == guard.userId) return
            synchronized(savedTitlesLock) {
                loadRunning = true
                changesDuringLoad.clear()
            }
            val loaded = try {
                api.favorites(AccountPageRequest(page = 1, perPage = MAX_SAVED_TITLES), guard).requireData()
            } catch (error: Throwable) {
                synchronized(savedTitlesLock) { loadRunning = false }
                throw error
            }
            synchronized(savedTitlesLock) {
                loadRunning = false
                val late = changesDuringLoad.sortedWith(SavedTitleChangeSequenceComparator())
                changesDuringLoad.clear()
                // A result for an account that is no longer signed in is dropped.
                if (!guard.matches(store.snapshot())) return
                val items = late.fold(loaded.take(MAX_SAVED_TITLES)) { items, change ->
                    applySavedTitleChange(items, change.card, change.result).items
                }
                _savedTitles.value = SavedTitlesSnapshot(guard.userId, items, true, System.currentTimeMillis())
            }
        }
    }

    /**
     * ContentRepository's callback after a favorite was saved: the snapshot follows at once, and a
     * removal that leaves a full list without a known replacement reloads it.
     */
    fun favoriteChanged(guard: ApiSessionGuard, card: TitleCard, result: FavoriteResult) {
        val reload = synchronized(savedTitlesLock) {
            changeSequence += 1
            if (loadRunning) changesDuringLoad += SavedTitleChange(changeSequence, card, result)
            val current = _savedTitles.value
            if (!current.loaded || current.userId != guard.userId || !guard.matches(store.snapshot())) return
            val projection = applySavedTitleChange(current.items, card, result)
            _savedTitles.value = current.copy(items = projection.items)
            projection.needsRefresh
        }
        if (reload) {
            reloadScope.launch {
                try {
                    ensureSavedTitles(force = true)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // The projected list stays until the next load.
                }
            }
        }
    }

    /**
     * How many saved titles the home screen shows around this one, sent with a removal so the
     * server can name the title that moves up into the window; 0 when the title is not shown.
     */
    fun favoriteWindow(postId: Int): Int {
        val current = _savedTitles.value
        val userId = store.snapshot().user?.id ?: 0
        return if (current.loaded && current.userId == userId && current.items.any { it.id == postId }) current.items.size else 0
    }
}
