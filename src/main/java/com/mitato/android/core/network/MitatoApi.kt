/*
 * Declares the app's HTTP endpoints as Retrofit suspend methods, from which Retrofit builds the
 * implementation. Each call turns its annotations into one request relative to the base URL.
 * OkHttp sends it, and a converter decodes the reply, which most methods receive wrapped in
 * ApiEnvelope. The interface holds no state. Per-call state comes only from arguments: path
 * segments, query values, bodies, extra headers, and the optional ApiSessionGuard tag that
 * interceptors can read. Methods with no declared return type discard the body, and the two
 * ResponseBody methods hand back the undecoded bytes.
 */
package com.mitato.android.core.network

import com.mitato.android.core.auth.ApiSessionGuard
import com.mitato.android.core.model.AccountCommentActivity
import com.mitato.android.core.model.AccountDevice
import com.mitato.android.core.model.AccountOverview
import com.mitato.android.core.model.AccountPageRequest
import com.mitato.android.core.model.ApiEnvelope
import com.mitato.android.core.model.AppDistributionConfig
import com.mitato.android.core.model.AppScreenPayload
import com.mitato.android.core.model.AudienceRequestPayload
import com.mitato.android.core.model.AuthAppearancePayload
import com.mitato.android.core.model.AuthChallengePayload
import com.mitato.android.core.model.AuthChallengeRequest
import com.mitato.android.core.model.AuthCodeVerifiedPayload
import com.mitato.android.core.model.AuthIdentifierRequest
import com.mitato.android.core.model.AuthPayload
import com.mitato.android.core.model.AvatarUpdateRequest
import com.mitato.android.core.model.ClearAccountDataPayload
import com.mitato.android.core.model.CloudHistoryItem
import com.mitato.android.core.model.CloudProgressItem
import com.mitato.android.core.model.CloudProgressLookupPayload
import com.mitato.android.core.model.CollectionsPayload
import com.mitato.android.core.model.CollectionsRequest
import com.mitato.android.core.model.CommentCreateRequest
import com.mitato.android.core.model.CommentCreateResult
import com.mitato.android.core.model.CommentGifPayload
import com.mitato.android.core.model.CommentVoteRequest
import com.mitato.android.core.model.CommentVoteResult
import com.mitato.android.core.model.CommentsPayload
import com.mitato.android.core.model.CommentsRequest
import com.mitato.android.core.model.DownloadActivityRequest
import com.mitato.android.core.model.DownloadsPayload
import com.mitato.android.core.model.EmailVerificationPayload
import com.mitato.android.core.model.EngagementUserSummary
import com.mitato.android.core.model.EpisodesPayload
import com.mitato.android.core.model.FavoriteResult
import com.mitato.android.core.model.HexListPage
import com.mitato.android.core.model.HexListRequest
import com.mitato.android.core.model.HonorsPayload
import com.mitato.android.core.model.LoginRequestPayload
import com.mitato.android.core.model.LogoutAllPayload
import com.mitato.android.core.model.NotificationCounts
import com.mitato.android.core.model.NotificationDeviceDisableRequest
import com.mitato.android.core.model.NotificationDeviceRequest
import com.mitato.android.core.model.NotificationFirebaseConfig
import com.mitato.android.core.model.NotificationItem
import com.mitato.android.core.model.NotificationMutationResult
import com.mitato.android.core.model.NotificationReadAllRequest
import com.mitato.android.core.model.NotificationReadRequest
import com.mitato.android.core.model.PasswordChangePayload
import com.mitato.android.core.model.PasswordChangeRequest
import com.mitato.android.core.model.PasswordResetCommitPayload
import com.mitato.android.core.model.PasswordResetCommitRequest
import com.mitato.android.core.model.PersonPayload
import com.mitato.android.core.model.PlaybackPayload
import com.mitato.android.core.model.ProfileUpdatePayload
import com.mitato.android.core.model.ProfileUpdateRequest
import com.mitato.android.core.model.ProgressLookupRequest
import com.mitato.android.core.model.ProgressUpdatePayload
import com.mitato.android.core.model.ProgressUpdateRequest
import com.mitato.android.core.model.PublicUserProfilePayload
import com.mitato.android.core.model.QuickConnectConsumeRequest
import com.mitato.android.core.model.QuickConnectPairingApprovalPayload
import com.mitato.android.core.model.QuickConnectPairingApprovalRequest
import com.mitato.android.core.model.QuickConnectTicketPayload
import com.mitato.android.core.model.QuickConnectTicketRequest
import com.mitato.android.core.model.RefreshPayload
import com.mitato.android.core.model.RefreshRequestPayload
import com.mitato.android.core.model.RegisterRequestPayload
import com.mitato.android.core.model.SearchNavigationPayload
import com.mitato.android.core.model.SearchPayload
import com.mitato.android.core.model.SearchRequestPayload
import com.mitato.android.core.model.StoryViewMutationPayload
import com.mitato.android.core.model.StoryViewsPayload
import com.mitato.android.core.model.StoryViewsQueryRequest
import com.mitato.android.core.model.TitleCard
import com.mitato.android.core.model.TitleDetail
import com.mitato.android.core.model.TitleNotificationSubscription
import com.mitato.android.core.model.TitleViewerPayload
import com.mitato.android.core.model.TitlesRequestPayload
import com.mitato.android.core.model.UserListCommentCreateRequest
import com.mitato.android.core.model.UserListCreateRequest
import com.mitato.android.core.model.UserListMutationPayload
import com.mitato.android.core.model.UserListSummary
import com.mitato.android.core.model.UserListUpdateRequest
import com.mitato.android.core.model.UserListVoteMutationPayload
import com.mitato.android.core.model.VoteMutationPayload
import com.mitato.android.core.model.VoteRequestPayload

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

interface MitatoApi {
    @GET("apps")
    @Headers("Cache-Control: no-cache", "Pragma: no-cache")
    suspend fun apps(): ApiEnvelope<AppDistributionConfig>

    /**
     * key is percent-encoded into a single path segment, because encoded is left false. For
     * example, "home/top" becomes "screens/home%2Ftop" rather than adding a second segment.
     */
    @GET("screens/{key}")
    suspend fun appScreen(@Path("key") key: String): ApiEnvelope<AppScreenPayload>

    @GET("navigation")
    suspend fun navigation(): ApiEnvelope<SearchNavigationPayload>

    @GET("auth/appearance")
    @Headers("Cache-Control: no-cache", "Pragma: no-cache")
    suspend fun authAppearance(): ApiEnvelope<AuthAppearancePayload>

    /**
     * register, login and consumeQuickConnect all decode to AuthPayload, so callers can store the
     * result of any of them through one path.
     */
    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequestPayload): ApiEnvelope<AuthPayload>

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequestPayload): ApiEnvelope<AuthPayload>

    /**
     * refresh takes its input only from the body and, unlike me or favorites, has no session tag
     * parameter.
     */
    @POST("auth/refresh")
    suspend fun refresh(@Body request: RefreshRequestPayload): ApiEnvelope<RefreshPayload>

    /**
     * The Unit return means Retrofit reads and drops whatever body comes back, and success is
     * signalled only by the absence of an exception.
     */
    @POST("auth/logout")
    suspend fun logout()

    /**
     * requestEmailVerification sends no body and yields a challenge. confirmEmailVerification then
     * takes an AuthChallengeRequest, and nothing here ties the two calls together beyond those
     * types.
     */
    @POST("auth/email/verification/request")
    suspend fun requestEmailVerification(): ApiEnvelope<AuthChallengePayload>

    @POST("auth/email/verification/confirm")
    suspend fun confirmEmailVerification(@Body request: AuthChallengeRequest): ApiEnvelope<EmailVerificationPayload>

    /**
     * The reset flow runs request, verify, commit, across three methods. This interface does not
     * enforce that order, so any sequencing lives in the caller.
     */
    @POST("auth/password/reset/request")
    suspend fun requestPasswordReset(@Body request: AuthIdentifierRequest): ApiEnvelope<AuthChallengePayload>

    @POST("auth/password/reset/verify")
    suspend fun verifyPasswordReset(@Body request: AuthChallengeRequest): ApiEnvelope<AuthCodeVerifiedPayload>

    @POST("auth/password/reset/commit")
    suspend fun commitPasswordReset(@Body request: PasswordResetCommitRequest): ApiEnvelope<PasswordResetCommitPayload>

    /**
     * The fixed X-MitaTo-Engagement header is always sent. X-MitaTo-Account defaults to
     * "overview-v2" but can be replaced per call. session is attached as an OkHttp request tag,
     * not sent on the wire. Interceptors read it via request.tag(ApiSessionGuard::class.java), and
     * a null value attaches no tag.
     */
    @GET("me")
    @Headers("X-MitaTo-Engagement: summary-v1")
    suspend fun me(
        @Header("X-MitaTo-Account") projection: String = "overview-v2",
        @Tag session: ApiSessionGuard? = null,
    ): ApiEnvelope<AccountOverview>

    /**
     * Paging arguments travel in a POST body as AccountPageRequest, which history, cloudProgress,
     * the notification lists, userLists, freshNotifications and accountComments share. The tag
     * follows the same null rule as me.
     */
    @POST("me/favorites")
    suspend fun favorites(
        @Body request: AccountPageRequest,
        @Tag session: ApiSessionGuard? = null,
    ): ApiEnvelope<List<TitleCard>>

    /**
     * A null mutationId leaves the X-MitaTo-Mutation-Id header off the request, because Retrofit
     * skips null header values. Reusing the same non-null id for a retry sends an identical
     * header.
     */
    @PUT("me/favorites/{id}")
    @Headers("X-MitaTo-Engagement: summary-v1")
    suspend fun addFavorite(
        @Path("id") id: Int,
        @Header("X-MitaTo-Mutation-Id") mutationId: String? = null,
        @Tag session: ApiSessionGuard? = null,
    ): ApiEnvelope<FavoriteResult>

    /**
     * window is a non-null Int, so X-MitaTo-Bookmark-Window is always sent, as "0" when the caller
     * omits it. mutationId follows the same null rule as addFavorite.
     */
    @DELETE("me/favorites/{id}")
    @Headers("X-MitaTo-Engagement: summary-v1")
    suspend fun removeFavorite(
        @Path("id") id: Int,
        @Header("X-MitaTo-Mutation-Id") mutationId: String? = null,
        @Header("X-MitaTo-Bookmark-Window") window: Int = 0,
        @Tag session: ApiSessionGuard? = null,
    ): ApiEnvelope<FavoriteResult>

    /**
     * history has no session tag, so interceptors that look up ApiSessionGuard find none on this
     * request.
     */
    @POST("me/history")
    suspend fun history(@Body request: AccountPageRequest): ApiEnvelope<List<CloudHistoryItem>>

    @POST("me/progress")
    suspend fun cloudProgress(@Body request: AccountPageRequest): ApiEnvelope<List<CloudProgressItem>>

    @POST("me/notifications/personal")
    suspend fun personalNotifications(@Body request: AccountPageRequest): ApiEnvelope<List<NotificationItem>>

    @POST("me/notifications/public")
    suspend fun publicNotifications(@Body request: AccountPageRequest): ApiEnvelope<List<NotificationItem>>

    /**
     * notificationCounts is a plain GET with no body or extra headers, unlike the POST-based
     * notification list calls.
     */
    @GET("me/notifications/counts")
    suspend fun notificationCounts(): ApiEnvelope<NotificationCounts>

    /**
     * markNotificationRead and markNotificationsRead share the result type
     * NotificationMutationResult, as does deletePersonalNotifications. This lets one handler
     * process all three mutations.
     */
    @POST("me/notifications/read")
    suspend fun markNotificationRead(@Body request: NotificationReadRequest): ApiEnvelope<NotificationMutationResult>

    @POST("me/notifications/read-all")
    suspend fun markNotificationsRead(@Body request: NotificationReadAllRequest): ApiEnvelope<NotificationMutationResult>

    /**
     * The DELETE carries no body. Only the personal list has a delete here, with no counterpart
     * for public notifications.
     */
    @DELETE("me/notifications/personal")
    suspend fun deletePersonalNotifications(): ApiEnvelope<NotificationMutationResult>

    @GET("notifications/config")
    suspend fun notificationConfig(): ApiEnvelope<NotificationFirebaseConfig>

    /**
     * The reply is decoded as a free-form Map<String, Boolean>, so its keys depend entirely on the
     * server. The same shape comes back from disableNotificationDevice and
     * recordCompletedDownload.
     */
    @POST("notifications/device")
    suspend fun registerNotificationDevice(
        @Body request: NotificationDeviceRequest,
        @Tag session: ApiSessionGuard? = null,
    ): ApiEnvelope<Map<String, Boolean>>

    @POST("notifications/device/disable")
    suspend fun disableNotificationDevice(
        @Body request: NotificationDeviceDisableRequest,
        @Tag session: ApiSessionGuard? = null,
    ): ApiEnvelope<Map<String, Boolean>>

    /**
     * progressLookup reads progress in bulk through a POST body, while setCloudProgress writes one
     * title, chosen by the path id.
     */
    @POST("me/progress/lookup")
    suspend fun progressLookup(@Body request: ProgressLookupRequest): ApiEnvelope<CloudProgressLookupPayload>

    /**
     * The title id goes in the path and the update in the body. For example, id 42 targets
     * "me/progress/42".
     */
    @PUT("me/progress/{id}")
    suspend fun setCloudProgress(
        @Path("id") id: Int,
        @Body request: ProgressUpdateRequest,
        @Tag session: ApiSessionGuard? = null,
    ): ApiEnvelope<ProgressUpdatePayload>

    @POST("me/activity/download")
    suspend fun recordCompletedDownload(@Body request: DownloadActivityRequest): ApiEnvelope<Map<String, Boolean>>

    @POST("me/password")
    suspend fun changePassword(@Body request: PasswordChangeRequest): ApiEnvelope<PasswordChangePayload>

    @POST("me/logout-all")
    suspend fun logoutAll(): ApiEnvelope<LogoutAllPayload>

    @GET("me/devices")
    suspend fun devices(): ApiEnvelope<List<AccountDevice>>

    /**
     * Because encoded = true, uuid is inserted exactly as given, with no percent-encoding, so a
     * "/" or "%" in it changes the path. Callers must pass a value that is already URL-safe.
     */
    @DELETE("me/devices/{uuid}")
    suspend fun revokeDevice(@Path(value = "uuid", encoded = true) uuid: String)

    @PATCH("me/profile")
    suspend fun updateProfile(@Body request: ProfileUpdateRequest): ApiEnvelope<ProfileUpdatePayload>

    @PATCH("me/avatar")
    suspend fun updateAvatar(@Body request: AvatarUpdateRequest): ApiEnvelope<ProfileUpdatePayload>

    /**
     * clearHistory and clearProgress are bodiless DELETEs on the same paths that history and
     * cloudProgress POST to, and both decode to ClearAccountDataPayload.
     */
    @DELETE("me/history")
    suspend fun clearHistory(): ApiEnvelope<ClearAccountDataPayload>

    @DELETE("me/progress")
    suspend fun clearProgress(): ApiEnvelope<ClearAccountDataPayload>

    /**
     * Title listing is a POST whose filters travel in TitlesRequestPayload rather than in query
     * parameters.
     */
    @Headers("Cache-Control: no-cache", "Pragma: no-cache")
    @POST("titles")
    suspend fun titles(@Body request: TitlesRequestPayload): ApiEnvelope<List<TitleCard>>

    @Headers("Cache-Control: no-cache", "Pragma: no-cache")
    @POST("collections")
    suspend fun collections(@Body request: CollectionsRequest): ApiEnvelope<CollectionsPayload>

    @Headers("Cache-Control: no-cache", "Pragma: no-cache")
    @POST("search")
    suspend fun search(@Body request: SearchRequestPayload): ApiEnvelope<SearchPayload>

    /**
     * Omitted arguments still send query values. A bare call requests
     * "search/suggest?type=all&limit=12".
     */
    @Headers("Cache-Control: no-cache", "Pragma: no-cache")
    @GET("search/suggest")
    suspend fun searchSuggest(
        @Query("type") type: String = "all",
        @Query("limit") limit: Int = 12,
    ): ApiEnvelope<SearchPayload>

    /**
     * filters fills one path segment and is percent-encoded, so a "/" inside it becomes %2F
     * instead of splitting the path.
     */
    @GET("catalog/{filters}")
    suspend fun cachedCatalog(@Path("filters") filters: String): ApiEnvelope<List<TitleCard>>

    /**
     * title and titleRaw hit the same URL with the same engagement header. title decodes into
     * ApiEnvelope<TitleDetail>.
     */
    @GET("titles/{id}")
    @Headers("X-MitaTo-Engagement: summary-v1")
    suspend fun title(@Path("id") id: Int): ApiEnvelope<TitleDetail>

    @Headers("X-MitaTo-Engagement: summary-v1")
    @GET("titles/{id}")
    suspend fun titleRaw(@Path("id") id: Int): ResponseBody

    /**
     * The "/public" variant also comes back raw and unconverted, with the same buffering as
     * titleRaw.
     */
    @Headers("X-MitaTo-Engagement: summary-v1")
    @GET("titles/{id}/public")
    suspend fun titlePublicRaw(@Path("id") id: Int): ResponseBody

    /**
     * myHonors identifies the user only through the session, while publicUserHonors names the user
     * by id and adds the engagement header.
     */
    @GET("me/honors")
    suspend fun myHonors(): ApiEnvelope<HonorsPayload>

    @GET("users/{id}/honors")
    @Headers("X-MitaTo-Engagement: summary-v1")
    suspend fun publicUserHonors(@Path("id") id: Int): ApiEnvelope<HonorsPayload>

    @GET("titles/{id}/viewer")
    @Headers("X-MitaTo-Engagement: summary-v1")
    suspend fun titleViewer(@Path("id") id: Int): ApiEnvelope<TitleViewerPayload>

    /**
     * titleLikers, titleSavers and titleCommenters share AudienceRequestPayload and the
     * EngagementUserSummary list result, and differ only in the final path segment.
     */
    @POST("titles/{id}/likers")
    suspend fun titleLikers(
        @Path("id") id: Int,
        @Body request: AudienceRequestPayload,
    ): ApiEnvelope<List<EngagementUserSummary>>

    @POST("titles/{id}/savers")
    suspend fun titleSavers(
        @Path("id") id: Int,
        @Body request: AudienceRequestPayload,
    ): ApiEnvelope<List<EngagementUserSummary>>

    /**
     * commentGifs reuses AudienceRequestPayload as its request body, although it returns
     * CommentGifPayload.
     */
    @POST("comment-gifs")
    suspend fun commentGifs(@Body request: AudienceRequestPayload): ApiEnvelope<CommentGifPayload>

    @POST("comments/{id}/vote")
    suspend fun voteComment(
        @Path("id") id: Int,
        @Body request: CommentVoteRequest,
    ): ApiEnvelope<CommentVoteResult>

    @POST("titles/{id}/commenters")
    suspend fun titleCommenters(
        @Path("id") id: Int,
        @Body request: AudienceRequestPayload,
    ): ApiEnvelope<List<EngagementUserSummary>>

    /**
     * Comment paging uses a POST to ".../comments/query", while a POST to ".../comments" without
     * "query" creates a comment. The two paths differ only by that suffix.
     */
    @POST("titles/{id}/comments/query")
    suspend fun comments(
        @Path("id") id: Int,
        @Body request: CommentsRequest,
    ): ApiEnvelope<CommentsPayload>

    @POST("titles/{id}/comments")
    suspend fun addComment(
        @Path("id") id: Int,
        @Body request: CommentCreateRequest,
    ): ApiEnvelope<CommentCreateResult>

    /**
     * Subscribing is a PUT and unsubscribing a DELETE on the same path, and both return the
     * resulting TitleNotificationSubscription.
     */
    @PUT("titles/{id}/notifications")
    suspend fun subscribeTitleNotifications(@Path("id") id: Int): ApiEnvelope<TitleNotificationSubscription>

    @DELETE("titles/{id}/notifications")
    suspend fun unsubscribeTitleNotifications(@Path("id") id: Int): ApiEnvelope<TitleNotificationSubscription>

    /**
     * voteTitle and voteUserList send the same VoteRequestPayload but decode to different mutation
     * payloads. Only voteTitle adds the engagement header.
     */
    @Headers("X-MitaTo-Engagement: summary-v1")
    @POST("titles/{id}/vote")
    suspend fun voteTitle(
        @Path("id") id: Int,
        @Body request: VoteRequestPayload,
    ): ApiEnvelope<VoteMutationPayload>

    /**
     * season is an Int path segment, so season 2 of title 42 requests "titles/42/episodes/2".
     */
    @GET("titles/{id}/episodes/{season}")
    suspend fun episodes(
        @Path("id") id: Int,
        @Path("season") season: Int,
    ): ApiEnvelope<EpisodesPayload>

    /**
     * episode is a Double turned into text with toString, so 3.0 is sent as "3.0" and 7.5 as
     * "7.5", never "3". A null releaseId drops the release_id query entirely.
     */
    @GET("titles/{id}/playback/{season}/{episode}/{variant}")
    suspend fun playback(
        @Path("id") id: Int,
        @Path("season") season: Int,
        @Path("episode") episode: Double,
        @Path("variant") variant: String,
        @Query("release_id") releaseId: String? = null,
    ): ApiEnvelope<PlaybackPayload>

    /**
     * downloads builds its episode segment from a Double in the same way as playback, and takes no
     * variant or release_id.
     */
    @GET("titles/{id}/downloads/{season}/{episode}")
    suspend fun downloads(
        @Path("id") id: Int,
        @Path("season") season: Int,
        @Path("episode") episode: Double,
    ): ApiEnvelope<DownloadsPayload>

    @GET("people/{id}")
    suspend fun person(@Path("id") id: Int): ApiEnvelope<PersonPayload>

    /**
     * freshNotifications pages with AccountPageRequest like the personal and public lists, but
     * under its own path.
     */
    @POST("me/notifications/fresh")
    suspend fun freshNotifications(@Body request: AccountPageRequest): ApiEnvelope<List<NotificationItem>>

    /**
     * hexList pairs a path id with a HexListRequest body and returns one HexListPage.
     */
    @POST("hex-lists/{id}")
    suspend fun hexList(
        @Path("id") id: Int,
        @Body request: HexListRequest,
    ): ApiEnvelope<HexListPage>

    /**
     * userList GETs one owned list, userLists pages through them with a POST, and createUserList
     * POSTs to the bare "me/lists".
     */
    @GET("me/lists/{id}")
    suspend fun userList(@Path("id") id: Int): ApiEnvelope<UserListSummary>

    @POST("me/lists/query")
    suspend fun userLists(@Body request: AccountPageRequest): ApiEnvelope<List<UserListSummary>>

    @POST("me/lists")
    suspend fun createUserList(@Body request: UserListCreateRequest): ApiEnvelope<UserListSummary>

    /**
     * updateUserList is a PATCH, so the request body holds the changes for the list named by the
     * path id.
     */
    @PATCH("me/lists/{id}")
    suspend fun updateUserList(
        @Path("id") id: Int,
        @Body request: UserListUpdateRequest,
    ): ApiEnvelope<UserListSummary>

    /**
     * Like logout and revokeDevice, deleteUserList returns Unit, so a successful reply body is
     * discarded.
     */
    @DELETE("me/lists/{id}")
    suspend fun deleteUserList(@Path("id") id: Int)

    /**
     * addUserListItem PUTs and removeUserListItem DELETEs the same "me/lists/{id}/items/{postId}"
     * path. Only the add returns a payload.
     */
    @PUT("me/lists/{id}/items/{postId}")
    suspend fun addUserListItem(
        @Path("id") id: Int,
        @Path("postId") postId: Int,
    ): ApiEnvelope<UserListMutationPayload>

    @DELETE("me/lists/{id}/items/{postId}")
    suspend fun removeUserListItem(
        @Path("id") id: Int,
        @Path("postId") postId: Int,
    )

    /**
     * publicUserList reads a list through the public "lists/" path, not "me/lists/", and bypasses
     * caches with no-cache headers.
     */
    @GET("lists/{id}")
    @Headers("Cache-Control: no-cache", "Pragma: no-cache")
    suspend fun publicUserList(@Path("id") id: Int): ApiEnvelope<UserListSummary>

    @POST("lists/{id}/vote")
    suspend fun voteUserList(
        @Path("id") id: Int,
        @Body request: VoteRequestPayload,
    ): ApiEnvelope<UserListVoteMutationPayload>

    @GET("users/{id}")
    @Headers("X-MitaTo-Engagement: summary-v1", "Cache-Control: no-cache", "Pragma: no-cache")
    suspend fun publicUserProfile(@Path("id") id: Int): ApiEnvelope<PublicUserProfilePayload>

    /**
     * List comments mirror title comments: the same CommentsRequest and CommentsPayload for
     * paging, and CommentCreateResult for creation. Creation uses the list-specific
     * UserListCommentCreateRequest.
     */
    @POST("lists/{id}/comments/query")
    suspend fun userListComments(
        @Path("id") id: Int,
        @Body request: CommentsRequest,
    ): ApiEnvelope<CommentsPayload>

    @POST("lists/{id}/comments")
    suspend fun addUserListComment(
        @Path("id") id: Int,
        @Body request: UserListCommentCreateRequest,
    ): ApiEnvelope<CommentCreateResult>

    /**
     * storyViews queries view state in bulk through a POST body, and markStoryViewed PUTs one
     * story by id.
     */
    @POST("me/stories/viewed/query")
    suspend fun storyViews(@Body request: StoryViewsQueryRequest): ApiEnvelope<StoryViewsPayload>

    @PUT("me/stories/{id}/viewed")
    suspend fun markStoryViewed(@Path("id") id: Int): ApiEnvelope<StoryViewMutationPayload>

    /**
     * Creating a ticket and approving a pairing sit under "me/", while consuming sits under
     * "auth/" and returns an AuthPayload like login.
     */
    @POST("me/quick-connect/ticket")
    suspend fun createQuickConnectTicket(@Body request: QuickConnectTicketRequest): ApiEnvelope<QuickConnectTicketPayload>

    @POST("me/quick-connect/pairing/approve")
    suspend fun approveQuickConnectPairing(@Body request: QuickConnectPairingApprovalRequest): ApiEnvelope<QuickConnectPairingApprovalPayload>

    @POST("auth/quick-connect/consume")
    suspend fun consumeQuickConnect(@Body request: QuickConnectConsumeRequest): ApiEnvelope<AuthPayload>

    /**
     * accountComments pages the user's comment activity with the shared AccountPageRequest body.
     */
    @POST("me/comments")
    suspend fun accountComments(@Body request: AccountPageRequest): ApiEnvelope<List<AccountCommentActivity>>
}
