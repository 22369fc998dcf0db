/*
 * Wraps the remote API with in-memory caches for app screens, catalog pages and title details, and
 * with write methods that patch the cached detail once the server confirms a change. Screen and
 * detail loads use one mutex per key, so concurrent callers for the same key share one network
 * request; catalog pages share a single lock. Detail entries are keyed by title and signed-in
 * user, so one account's favorite or vote state is never served to another. Catalog and detail
 * loads switch for good to older endpoints after a 404, 405 or 501. Favorite changes are
 * serialized, checked against the session that started them, and de-duplicated through recorded
 * acknowledgements.
 */
package com.mitato.android.core.data

import com.mitato.android.core.auth.ApiSessionGuard
import com.mitato.android.core.auth.FavoriteSession
import com.mitato.android.core.model.AppScreenPayload
import com.mitato.android.core.model.AudienceRequestPayload
import com.mitato.android.core.model.CollectionsPayload
import com.mitato.android.core.model.CollectionsRequest
import com.mitato.android.core.model.CommentCreateRequest
import com.mitato.android.core.model.CommentCreateResult
import com.mitato.android.core.model.CommentGifPayload
import com.mitato.android.core.model.CommentVoteRequest
import com.mitato.android.core.model.CommentVoteResult
import com.mitato.android.core.model.CommentsPayload
import com.mitato.android.core.model.CommentsRequest
import com.mitato.android.core.model.EngagementUserSummary
import com.mitato.android.core.model.FavoriteResult
import com.mitato.android.core.model.HexListPage
import com.mitato.android.core.model.HexListRequest
import com.mitato.android.core.model.PageMeta
import com.mitato.android.core.model.PersonPayload
import com.mitato.android.core.model.PublicUserProfilePayload
import com.mitato.android.core.model.SearchNavigationPayload
import com.mitato.android.core.model.SearchPayload
import com.mitato.android.core.model.SearchRequestPayload
import com.mitato.android.core.model.TitleCard
import com.mitato.android.core.model.TitleDetail
import com.mitato.android.core.model.TitlesRequestPayload
import com.mitato.android.core.model.UserListCommentCreateRequest
import com.mitato.android.core.model.UserListSummary
import com.mitato.android.core.model.UserListVoteMutationPayload
import com.mitato.android.core.model.ViewerInfo
import com.mitato.android.core.model.VoteMutationPayload
import com.mitato.android.core.model.VoteRequestPayload
import com.mitato.android.core.network.ApiClient
import com.mitato.android.core.network.ApiException
import com.mitato.android.core.network.CatalogRequestKey
import com.mitato.android.core.network.MitatoApi
import com.mitato.android.core.network.decodeTitleDetail
import com.mitato.android.core.network.requireData
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

/**
 * A null sessionStore makes every detail key use viewer id 0 and makes setFavorite throw.
 * favoriteWindow(id) is passed only to removeFavorite. onFavoriteChanged runs inside the favorite
 * locks after the cache is patched, and guestVotes supplies and stores votes for signed-out
 * viewers.
 */
class ContentRepository(
    private val api: MitatoApi,
    private val sessionStore: FavoriteSession? = null,
    private val onFavoriteChanged: (ApiSessionGuard, TitleCard, FavoriteResult) -> Unit = { _, _, _ -> },
    private val favoriteWindow: (Int) -> Int = { 0 },
    private val guestVotes: GuestVoteStore? = null
) {
    // A plain var is enough because it is only read and written while catalogLock is held.
    private var pathCatalogSupported = true
    // LinkedHashMap is not thread-safe, so all access goes through catalogLock. Iteration follows
    // insertion order, so eviction drops the earliest-stored request. Re-storing an existing key
    // keeps its original position.
    private val catalogCache = LinkedHashMap<TitlesRequestPayload, CachedCatalog>()
    private val catalogLock = Mutex()

    private val screenCache = ConcurrentHashMap<String, CachedScreen>()
    private val screenLocks = ConcurrentHashMap<String, Mutex>()
    // Entries younger than two minutes are served without a request. Up to ten minutes old, they
    // are served only when a refresh fails transiently.
    private val screenTtlMs = 120_000L
    private val screenFallbackTtlMs = 600_000L

    private val detailCache = ConcurrentHashMap<DetailCacheKey, CachedDetail>()
    private val detailLocks = ConcurrentHashMap<DetailCacheKey, Mutex>()
    // Detail entries stay fresh for 90 seconds and have no stale fallback.
    private val detailTtlMs = 90_000L
    // Holds the last confirmed favorite result per title and viewer, so callers who waited on the
    // same change can reuse it.
    private val favoriteAcks = ConcurrentHashMap<DetailCacheKey, FavoriteAck>()
    // Held around every favorite network call, across all titles, so only one add or remove is in
    // flight at a time.
    private val favoriteTransport = Mutex()

    // Volatile because concurrent detail loads for different keys read and clear it without a
    // shared lock.
    @Volatile
    private var publicDetailSupported = true

    // Compare-and-replace loop: if another thread changes the entry between the read and the
    // replace, it re-reads and applies the transform again. transform may therefore run more than
    // once and must have no side effects. A missing entry is left missing, so writes never create
    // cache entries.
    private fun updateCachedDetail(
        key: DetailCacheKey,
        transform: (CachedDetail) -> CachedDetail
    ) {
        while (true) {
            val current = detailCache[key] ?: return
            if (detailCache.replace(key, current, transform(current))) return
        }
    }

    // force skips the lock-free fast path. Otherwise an entry up to 120,000 ms old is returned at
    // once; an entry stored at t=1,000 is stale at t=121,001.
    suspend fun appScreen(key: String, force: Boolean = false): AppScreenPayload {
        val screenKey = normalizeScreenKey(key)
        val now = System.currentTimeMillis()
        val current = screenCache[screenKey]
        if (!force && current != null && now - current.storedAtMs <= screenTtlMs) return current.value
        // The per-key mutex ensures that callers who miss the cache together trigger one fetch
        // between them.
        val mutex = screenLocks.getOrPut(screenKey) { Mutex() }
        return mutex.withLock {
            val afterLock = screenCache[screenKey]
            val lockNow = System.currentTimeMillis()
            // After waiting, a forced caller accepts the entry only if it is a different object
            // from the one it saw before waiting, meaning another caller refreshed it. The 0..ttl
            // range also rejects negative ages caused by a clock moving backwards.
            if (afterLock != null && (!force || afterLock !== current) && lockNow - afterLock.storedAtMs in 0..screenTtlMs) {
                return@withLock afterLock.value
            }
            try {
                val fresh = fetchScreen(screenKey)
                screenCache[screenKey] = CachedScreen(fresh, System.currentTimeMillis())
                fresh
            } catch (error: Exception) {
                // If the caller was cancelled, this throws instead of returning a stale copy or
                // the wrapped error.
                currentCoroutineContext().ensureActive()
                // Transient failures may be served from a recent stale copy.
                if (error is IOException || (error is HttpException && (error.code() in 500..599 || error.code() == 408 || error.code() == 429))) {
                    // The stale copy is the one read after taking the lock. With no cached entry,
                    // the original error is rethrown.
                    val stale = afterLock ?: return@withLock throw error
                    val staleAge = System.currentTimeMillis() - stale.storedAtMs
                    if (staleAge in 0..screenFallbackTtlMs) return@withLock stale.value
                }
                // Non-transient errors, and transient ones whose copy is older than ten minutes,
                // reach the caller.
                throw error
            }
        }
    }

    // The screen name in the reply is normalized the same way as the request. A mismatch throws
    // IllegalArgumentException, which is not a transient error, so appScreen rethrows it rather
    // than serving stale data.
    private suspend fun fetchScreen(key: String): AppScreenPayload {
        val payload = api.appScreen(key).requireData()
        val responseKey = payload.screen.trim().lowercase(Locale.ROOT)
        require(responseKey == key) { "Screen identity mismatch: requested=$key response=$responseKey" }
        return payload
    }

    // For example, " Home " becomes "home". An unknown key throws before any cache or lock is
    // touched.
    private fun normalizeScreenKey(key: String): String {
        val normalized = key.trim().lowercase(Locale.ROOT)
        require(normalized in APP_SCREEN_KEYS) { "Unsupported app screen: $key" }
        return normalized
    }

    // The whole method runs under catalogLock, including the network call, so all catalog requests
    // are handled one at a time. The request payload is the cache key, so every argument affects
    // the hit.
    suspend fun titles(
        type: String,
        page: Int,
        perPage: Int = 24,
        taxonomy: String = "",
        termId: Int = 0,
        hexListId: Int = 0
    ): Pair<List<TitleCard>, PageMeta> {
        val request = TitlesRequestPayload(page, perPage, type, taxonomy, termId, hexListId)
        return catalogLock.withLock {
            val now = System.currentTimeMillis()
            // Entries up to 60 seconds old are returned. Older ones stay in the map until this
            // request replaces them.
            catalogCache[request]?.takeIf { now - it.storedAtMs in 0..60_000L }?.let { return@withLock it.value }
            // The path-based catalog endpoint is dropped for good once the server reports it unsupported.
            val envelope = if (pathCatalogSupported) {
                try {
                    api.cachedCatalog(CatalogRequestKey.encode(request))
                } catch (failure: HttpException) {
                    // Any other HTTP status propagates and leaves the path endpoint enabled.
                    if (failure.code() !in setOf(404, 405, 501)) throw failure
                    pathCatalogSupported = false
                    api.titles(request)
                }
            } else api.titles(request)
            val cards = envelope.requireData()
            // When the envelope has no meta, a PageMeta built from the requested page and size is
            // used.
            val value = cards to (envelope.meta ?: PageMeta(page = page, perPage = perPage))
            // Caps the cache at 80 entries by removing the earliest-inserted one. When an existing
            // key is being refreshed, this can remove an unrelated entry.
            if (catalogCache.size >= 80) catalogCache.remove(catalogCache.keys.first())
            catalogCache[request] = CachedCatalog(value, System.currentTimeMillis())
            value
        }
    }

    suspend fun collections(request: CollectionsRequest): CollectionsPayload =
        api.collections(request).requireData()

    suspend fun hexList(id: Int, page: Int): HexListPage =
        api.hexList(id, HexListRequest(page)).requireData()

    suspend fun navigation(): SearchNavigationPayload = api.navigation().requireData()

    // The query is trimmed before sending. An error code inside a successful reply becomes an
    // ApiException, using a fixed message when the server's message is blank.
    suspend fun search(query: String, type: String = "all", page: Int = 1, limit: Int = 6): SearchPayload {
        val trimmed = query.trim()
        val payload = api.search(SearchRequestPayload(trimmed, type, page, limit)).requireData()
        if (payload.errorCode.isNotBlank()) throw ApiException(payload.errorCode, payload.errorMessage.ifBlank { "جستجو موقتاً در دسترس نیست" })
        // A non-empty query that comes back blank is treated as a protocol error rather than
        // returned as an empty result.
        if (trimmed.isNotEmpty() && payload.query.isBlank()) throw ApiException("search_protocol_error", "عبارت جستجو به سرور نرسید. دوباره تلاش کن.")
        return payload
    }

    suspend fun searchSuggest(type: String = "all", limit: Int = 12): SearchPayload =
        api.searchSuggest(type, limit).requireData()

    // Signed-out viewers and a missing session store both map to viewer id 0, so they share one
    // entry per title.
    private fun detailKey(id: Int): DetailCacheKey =
        DetailCacheKey(titleId = id, viewerId = sessionStore?.snapshot()?.user?.id ?: 0)

    // Follows the same fast-path, per-key lock and forced-refresh rules as appScreen, but any load
    // failure propagates with no stale fallback.
    suspend fun detail(id: Int, force: Boolean = false): TitleDetail {
        val key = detailKey(id)
        val now = System.currentTimeMillis()
        val current = detailCache[key]
        if (!force && current != null && now - current.storedAtMs <= detailTtlMs) return current.value
        val mutex = detailLocks.getOrPut(key) { Mutex() }
        return mutex.withLock {
            val afterLock = detailCache[key]
            val lockNow = System.currentTimeMillis()
            if (afterLock != null && (!force || afterLock !== current) && lockNow - afterLock.storedAtMs in 0..detailTtlMs) return@withLock afterLock.value
            val fresh = loadDetailResilient(id)
            // A sign-in, sign-out or switch during the load leaves the reply uncached: it may
            // hold the other viewer's state.
            if (detailKey(id) == key) detailCache[key] = CachedDetail(fresh, System.currentTimeMillis())
            fresh
        }
    }

    // Once the public endpoint has been dropped, every call goes straight to the legacy endpoint.
    private suspend fun loadDetailResilient(id: Int): TitleDetail {
        if (!publicDetailSupported) return loadLegacyDetail(id)
        val base = try {
            api.titlePublicRaw(id).use { response ->
                decodeTitleDetail(ApiClient.json, response.string())
            }
        } catch (error: HttpException) {
            // 404, 405 and 501 disable the public endpoint for the rest of this instance's life
            // and retry through the legacy one. Other statuses propagate.
            if (error.code() !in setOf(404, 405, 501)) throw error
            publicDetailSupported = false
            return loadLegacyDetail(id)
        }
        val viewerSession = sessionStore?.snapshot()
        // Signed-out viewers get no viewer request; their vote comes from guestVotes, or 0 when
        // none is stored.
        if (viewerSession?.loggedIn != true) {
            val guestVote = guestVotes?.get(id) ?: 0
            return base.copy(viewer = ViewerInfo(false, vote = guestVote))
        }
        val viewer = try {
            // Cancellation is rethrown. Any other failure of the viewer request discards the
            // public body and loads the full legacy detail instead.
            api.titleViewer(id).requireData()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return loadLegacyDetail(id)
        }
        // The viewer reply's interaction replaces the public one only when it is present.
        return base.copy(interaction = viewer.interaction ?: base.interaction, viewer = viewer.viewer)
    }

    private suspend fun loadLegacyDetail(id: Int): TitleDetail =
        api.titleRaw(id).use { response -> decodeTitleDetail(ApiClient.json, response.string()) }

    // Returns whatever is stored for the current viewer, however old, without a network call.
    fun cachedDetail(id: Int): TitleDetail? =
        detailCache[detailKey(id)]?.value

    suspend fun comments(id: Int, page: Int = 1, perPage: Int = 20, commentId: Int = 0): CommentsPayload =
        api.comments(id, CommentsRequest(page = page, perPage = perPage, commentId = commentId)).requireData()

    suspend fun commentGifs(page: Int = 1, perPage: Int = 20): CommentGifPayload =
        api.commentGifs(AudienceRequestPayload(page = page, perPage = perPage)).requireData()

    suspend fun voteComment(commentId: Int, vote: String): CommentVoteResult =
        api.voteComment(commentId, CommentVoteRequest(vote)).requireData()

    suspend fun addComment(
        id: Int,
        content: String,
        parentId: Int = 0,
        spoiler: Boolean = false,
        gifId: Int = 0,
        rating: Double = 0.0
    ): CommentCreateResult {
        // After the server accepts the comment, its comment counts and users are copied into the
        // cached detail. This also resets the entry's timestamp, restarting its 90-second
        // lifetime.
        val result = api.addComment(id, CommentCreateRequest(content, parentId, spoiler, gifId, rating)).requireData()
        updateCachedDetail(detailKey(id)) { current ->
            CachedDetail(
                current.value.copy(
                    interaction = current.value.interaction.copy(
                        comments = result.comments,
                        commentUserCount = result.commentUserCount,
                        commentUsers = result.commentUsers
                    )
                ),
                System.currentTimeMillis()
            )
        }
        return result
    }

    // started uses nanoTime so it can be compared with FavoriteAck.at, which is also monotonic.
    suspend fun setFavorite(card: TitleCard, favorite: Boolean): FavoriteResult {
        val store = sessionStore ?: throw IllegalArgumentException("برای ذخیره وارد حساب شوید")
        val owner = ApiSessionGuard.from(store.snapshot()) ?: throw IllegalArgumentException("برای ذخیره وارد حساب شوید")
        val started = System.nanoTime()
        val id = card.id
        val key = detailKey(id)
        // This is the same mutex detail() uses for this key, so a favorite change and a detail
        // load for the same title and viewer never overlap.
        val mutation = detailLocks.getOrPut(key) { Mutex() }
        return mutation.withLock {
            // owner captures the session at call start. A sign-out or account switch while waiting
            // for the lock aborts the call.
            if (!owner.matches(store.snapshot())) throw IllegalStateException("نشست حساب تغییر کرده است")
            // A result acknowledged after this call started already reflects the requested state.
            val latest = favoriteAcks[key]
            if (
                latest != null &&
                latest.generation == owner.generation &&
                latest.desired == favorite &&
                latest.at >= started
            ) {
                // Only an acknowledgement from the same session generation, for the same desired
                // state, recorded after this call started is reused. An older one could be
                // outdated by a later opposite change.
                return@withLock latest.result
            }
            favoriteTransport.withLock {
                if (!owner.matches(store.snapshot())) throw IllegalStateException("نشست حساب تغییر کرده است")
                // The operation id comes from the session store for this owner, title and desired
                // state, and is sent with the request and acknowledged afterwards.
                val operationId = store.favoriteMutationId(owner, id, favorite)
                val result = if (favorite) {
                    api.addFavorite(id, operationId, owner).requireData()
                } else {
                    api.removeFavorite(id, operationId, favoriteWindow(id), owner).requireData()
                }
                // The session is checked again after the network reply and after the
                // acknowledgement. A switch at either point throws before the cache, the callback
                // or favoriteAcks see the result.
                if (!owner.matches(store.snapshot())) throw IllegalStateException("نشست حساب تغییر کرده است")
                store.favoriteAcknowledged(owner, id, favorite, operationId)
                if (!owner.matches(store.snapshot())) throw IllegalStateException("نشست حساب تغییر کرده است")
                updateCachedDetail(key) { current ->
                    CachedDetail(
                        current.value.copy(
                            interaction = current.value.interaction.copy(
                                favoriteUserCount = result.favoriteUserCount,
                                favoriteUsers = result.favoriteUsers
                            ),
                            viewer = current.value.viewer.copy(favorite = result.favorite)
                        ),
                        System.currentTimeMillis()
                    )
                }
                onFavoriteChanged(owner, card, result)
                // At 100 entries the whole map is cleared rather than trimmed. Later callers then
                // just make their own request.
                if (favoriteAcks.size >= 100) favoriteAcks.clear()
                favoriteAcks[key] = FavoriteAck(owner.generation, favorite, System.nanoTime(), result)
                result
            }
        }
    }

    // Only -1, 0 and 1 are accepted. The key is computed before the request, so the patch targets
    // the viewer who cast the vote. There is no lock, so concurrent votes patch in whatever order
    // their replies arrive.
    suspend fun setVote(id: Int, vote: Int): VoteMutationPayload {
        require(vote in -1..1) { "رأی نامعتبر است" }
        val key = detailKey(id)
        val result = api.voteTitle(id, VoteRequestPayload(vote)).requireData()
        val isGuest = sessionStore?.snapshot()?.loggedIn != true
        // For a signed-out viewer, the vote confirmed by the server is stored so later detail
        // loads can show it.
        if (isGuest) guestVotes?.put(id, result.vote)
        updateCachedDetail(key) { current ->
            CachedDetail(
                current.value.copy(
                    interaction = current.value.interaction.copy(
                        likes = result.likes,
                        dislikes = result.dislikes,
                        total = result.total,
                        percent = result.percent,
                        likeUserCount = result.likeUserCount,
                        likeUsers = result.likeUsers
                    ),
                    viewer = current.value.viewer.copy(vote = result.vote)
                ),
                System.currentTimeMillis()
            )
        }
        return result
    }

    // likers, savers and commenters share one shape. Each fills in a PageMeta from the requested
    // page and size when the envelope has none.
    suspend fun likers(id: Int, page: Int = 1, perPage: Int = 30): Pair<List<EngagementUserSummary>, PageMeta> {
        val envelope = api.titleLikers(id, AudienceRequestPayload(page, perPage))
        return envelope.requireData() to (envelope.meta ?: PageMeta(page = page, perPage = perPage))
    }

    suspend fun savers(id: Int, page: Int = 1, perPage: Int = 30): Pair<List<EngagementUserSummary>, PageMeta> {
        val envelope = api.titleSavers(id, AudienceRequestPayload(page, perPage))
        return envelope.requireData() to (envelope.meta ?: PageMeta(page = page, perPage = perPage))
    }

    suspend fun commenters(id: Int, page: Int = 1, perPage: Int = 30): Pair<List<EngagementUserSummary>, PageMeta> {
        val envelope = api.titleCommenters(id, AudienceRequestPayload(page, perPage))
        return envelope.requireData() to (envelope.meta ?: PageMeta(page = page, perPage = perPage))
    }

    suspend fun person(id: Int): PersonPayload = api.person(id).requireData()

    // This and the user-list methods below reject ids of zero or less before any request is sent.
    suspend fun publicUserProfile(id: Int): PublicUserProfilePayload {
        require(id > 0) { "شناسه کاربر معتبر نیست" }
        return api.publicUserProfile(id).requireData()
    }

    suspend fun publicUserList(id: Int): UserListSummary {
        require(id > 0) { "شناسه لیست معتبر نیست" }
        return api.publicUserList(id).requireData()
    }

    suspend fun userListComments(id: Int, page: Int = 1, perPage: Int = 20, commentId: Int = 0): CommentsPayload {
        require(id > 0) { "شناسه لیست معتبر نیست" }
        return api.userListComments(id, CommentsRequest(page = page, perPage = perPage, commentId = commentId)).requireData()
    }

    suspend fun addUserListComment(id: Int, content: String, parentId: Int = 0, gifId: Int = 0): CommentCreateResult {
        require(id > 0) { "شناسه لیست معتبر نیست" }
        return api.addUserListComment(id, UserListCommentCreateRequest(content, parentId, gifId)).requireData()
    }

    suspend fun voteUserList(id: Int, vote: Int): UserListVoteMutationPayload {
        require(id > 0) { "شناسه لیست معتبر نیست" }
        // Only -1, 0 and 1 are accepted. Unlike setVote, the result is not written into any cache.
        require(vote in -1..1) { "رأی نامعتبر است" }
        return api.voteUserList(id, VoteRequestPayload(vote)).requireData()
    }

    private data class CachedCatalog(val value: Pair<List<TitleCard>, PageMeta>, val storedAtMs: Long)
    private data class CachedDetail(val value: TitleDetail, val storedAtMs: Long)
    private data class CachedScreen(val value: AppScreenPayload, val storedAtMs: Long)
    // Including the viewer id gives each signed-in account its own detail entry for the same
    // title.
    private data class DetailCacheKey(val titleId: Int, val viewerId: Int)
    // generation ties the acknowledgement to one session, and at is a nanoTime reading.
    private data class FavoriteAck(val generation: Long, val desired: Boolean, val at: Long, val result: FavoriteResult)

    private companion object {
        /**
         * appScreen and fetchScreen accept only these normalized keys.
         */
        private val APP_SCREEN_KEYS = setOf("home", "movies", "series", "search")
    }
}
