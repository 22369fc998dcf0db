/*
 * Holds everything the profile screens render as one immutable value. This covers the signed-in
 * session, the account overview, auth appearance, app distribution settings, notification counts,
 * quick-connect approval and several collections. It also includes devices, the list editor and
 * flags for saves that are in flight. Each area keeps its own loading and error fields, so one
 * request's status is stored apart from another's. Every property is a val, so changing any field
 * means building a new instance, which the generated copy() allows one field at a time. A
 * no-argument instance has empty lists, null overview, errors and message, and every boolean
 * false.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.auth.AuthSession
import com.mitato.android.core.model.AccountCommentActivity
import com.mitato.android.core.model.AccountDevice
import com.mitato.android.core.model.AccountOverview
import com.mitato.android.core.model.AppDistributionConfig
import com.mitato.android.core.model.AuthAppearancePayload
import com.mitato.android.core.model.CloudHistoryItem
import com.mitato.android.core.model.CloudProgressItem
import com.mitato.android.core.model.NotificationCounts
import com.mitato.android.core.model.QuickConnectTicketPayload
import com.mitato.android.core.model.TitleCard
import com.mitato.android.core.model.UserListDraft
import com.mitato.android.core.model.UserListSummary

/**
 * Favorites, comments, lists, cloud progress and history share one paging shape: items, a loading
 * flag, a loading-more flag, a loaded flag, an Int page starting at 0, an end-reached flag and an
 * error. The separate flags record a first fetch apart from a fetch of a further page. Likes and
 * devices have no page, loading-more or end-reached fields, and likes also has no error field.
 * Email verification keeps both an Int resend interval and a Long millisecond deadline, each
 * defaulting to 0. The selected list, draft, draft error and search fields sit apart from the
 * paged lists.
 */
data class ProfileUiState(
    val session: AuthSession = AuthSession(),
    val overview: AccountOverview? = null,
    val overviewLoading: Boolean = false,
    val overviewError: String? = null,
    val authLoading: Boolean = false,
    val authError: String? = null,
    val authErrorCode: String? = null,
    val authAppearance: AuthAppearancePayload = AuthAppearancePayload(),
    val authAppearanceLoading: Boolean = false,
    val appDistribution: AppDistributionConfig = AppDistributionConfig(),
    val appDistributionLoading: Boolean = false,
    val appDistributionFailed: Boolean = false,
    val emailVerificationChallengeId: String = "",
    val emailVerificationDestination: String = "",
    val emailVerificationResendAfter: Int = 0,
    val emailVerificationResendDeadlineMillis: Long = 0L,
    val passwordResetChallengeId: String = "",
    val passwordResetVerified: Boolean = false,
    val notificationCounts: NotificationCounts = NotificationCounts(),
    val notificationCountsLoading: Boolean = false,
    val quickConnectTicket: QuickConnectTicketPayload? = null,
    val quickConnectLoading: Boolean = false,
    val quickConnectApproving: Boolean = false,
    val quickConnectError: String? = null,
    val favorites: List<TitleCard> = emptyList(),
    val favoritesLoading: Boolean = false,
    val favoritesLoadingMore: Boolean = false,
    val favoritesLoaded: Boolean = false,
    val favoritesPage: Int = 0,
    val favoritesEndReached: Boolean = false,
    val favoritesError: String? = null,
    val likes: List<TitleCard> = emptyList(),
    val likesLoading: Boolean = false,
    val likesLoaded: Boolean = false,
    val comments: List<AccountCommentActivity> = emptyList(),
    val commentsLoading: Boolean = false,
    val commentsLoadingMore: Boolean = false,
    val commentsLoaded: Boolean = false,
    val commentsPage: Int = 0,
    val commentsEndReached: Boolean = false,
    val commentsError: String? = null,
    val lists: List<UserListSummary> = emptyList(),
    val listsLoading: Boolean = false,
    val listsLoadingMore: Boolean = false,
    val listsLoaded: Boolean = false,
    val listsPage: Int = 0,
    val listsEndReached: Boolean = false,
    val listsError: String? = null,
    val selectedList: UserListSummary? = null,
    val selectedListLoading: Boolean = false,
    val selectedListError: String? = null,
    val listMutating: Boolean = false,
    val listDraft: UserListDraft = UserListDraft(),
    val listDraftError: String? = null,
    val listSearchQuery: String = "",
    val listSearchResults: List<TitleCard> = emptyList(),
    val listSearchLoading: Boolean = false,
    val listSearchError: String? = null,
    val cloudProgress: List<CloudProgressItem> = emptyList(),
    val progressLoading: Boolean = false,
    val progressLoadingMore: Boolean = false,
    val progressLoaded: Boolean = false,
    val progressPage: Int = 0,
    val progressEndReached: Boolean = false,
    val progressError: String? = null,
    val history: List<CloudHistoryItem> = emptyList(),
    val historyLoading: Boolean = false,
    val historyLoadingMore: Boolean = false,
    val historyLoaded: Boolean = false,
    val historyPage: Int = 0,
    val historyEndReached: Boolean = false,
    val historyError: String? = null,
    val devices: List<AccountDevice> = emptyList(),
    val devicesLoading: Boolean = false,
    val devicesLoaded: Boolean = false,
    val devicesError: String? = null,
    val profileSaving: Boolean = false,
    val avatarSaving: Boolean = false,
    val avatarOptionsLoading: Boolean = false,
    val avatarOptionsError: String? = null,
    val privacySaving: Boolean = false,
    val passwordSaving: Boolean = false,
    val dataClearing: Boolean = false,
    val logoutAllLoading: Boolean = false,
    val message: String? = null,
)
