/*
 * Holds the state of a title detail view as one immutable snapshot: the title, its episodes,
 * downloads and comments, each with its own loading and error fields, plus three paged lists of
 * users. Being a data class, a changed state is built with copy, which keeps every field not
 * named.
 */
package com.mitato.android.feature.detail

import com.mitato.android.core.model.CommentsPayload
import com.mitato.android.core.model.DownloadsPayload
import com.mitato.android.core.model.EngagementUserSummary
import com.mitato.android.core.model.EpisodesPayload
import com.mitato.android.core.model.TitleDetail

/**
 * Defaults give the first frame, where loading is true and every payload is null. Likers, savers
 * and commenters each repeat one paging set: a list, a loaded flag, loading and loadingMore flags,
 * a page starting at 1, an end flag and an error. Comments reuse the loadingMore, page and end
 * fields. commentVoteUpdatingIds is a Set of comment ids, so a repeated id counts once.
 */
data class DetailUiState(
    val loading: Boolean = true,
    val detail: TitleDetail? = null,
    val episodes: EpisodesPayload? = null,
    val episodesLoading: Boolean = false,
    val downloads: DownloadsPayload? = null,
    val downloadsLoading: Boolean = false,
    val comments: CommentsPayload? = null,
    val commentsLoading: Boolean = false,
    val favoriteUpdating: Boolean = false,
    val notificationUpdating: Boolean = false,
    val voteUpdating: Boolean = false,
    val likers: List<EngagementUserSummary> = emptyList(),
    val likersLoaded: Boolean = false,
    val likersLoading: Boolean = false,
    val likersLoadingMore: Boolean = false,
    val likersPage: Int = 1,
    val likersEndReached: Boolean = false,
    val likersError: String? = null,
    val savers: List<EngagementUserSummary> = emptyList(),
    val saversLoaded: Boolean = false,
    val saversLoading: Boolean = false,
    val saversLoadingMore: Boolean = false,
    val saversPage: Int = 1,
    val saversEndReached: Boolean = false,
    val saversError: String? = null,
    val commenters: List<EngagementUserSummary> = emptyList(),
    val commentersLoaded: Boolean = false,
    val commentersLoading: Boolean = false,
    val commentersLoadingMore: Boolean = false,
    val commentersPage: Int = 1,
    val commentersEndReached: Boolean = false,
    val commentersError: String? = null,
    val commentsLoadingMore: Boolean = false,
    val commentsPage: Int = 1,
    val commentsEndReached: Boolean = false,
    val commentSubmitting: Boolean = false,
    val commentComposerVersion: Int = 0,
    val commentVoteUpdatingIds: Set<Int> = emptySet(),
    val error: String? = null,
    val episodesError: String? = null,
    val commentsError: String? = null,
    val message: String? = null,
)
