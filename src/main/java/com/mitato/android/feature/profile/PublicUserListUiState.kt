/*
 * Holds screen state for a public user list: its summary, voting, and paged comments with their
 * own loading, error and submit flags.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.CommentsPayload
import com.mitato.android.core.model.UserListSummary

/**
 * Defaults start with loading true, nothing loaded yet, and comment paging at page 1.
 */
data class PublicUserListUiState(
  val loading: Boolean = true,
  val list: UserListSummary? = null,
  val error: String? = null,
  val voteUpdating: Boolean = false,
  val comments: CommentsPayload? = null,
  val commentsLoading: Boolean = false,
  val commentsLoadingMore: Boolean = false,
  val commentsPage: Int = 1,
  val commentsEndReached: Boolean = false,
  val commentsError: String? = null,
  val commentSubmitting: Boolean = false,
  val commentMessage: String? = null,
  val composerVersion: Int = 0,
)
