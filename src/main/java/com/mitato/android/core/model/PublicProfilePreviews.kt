package com.mitato.android.core.model

import kotlinx.serialization.Serializable

/** The preview sections of a public profile. */
@Serializable
data class PublicProfilePreviews(
    val likes: List<TitleCard> = emptyList(),
    val favorites: List<TitleCard> = emptyList(),
    val lists: List<UserListSummary> = emptyList(),
    val comments: List<AccountCommentActivity> = emptyList(),
)
