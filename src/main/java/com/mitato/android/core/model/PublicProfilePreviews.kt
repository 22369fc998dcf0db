package com.mitato.android.core.model

import kotlinx.serialization.Serializable

/** 공개 프로필의 미리보기 섹션들. */
@Serializable
data class PublicProfilePreviews(
    val likes: List<TitleCard> = emptyList(),
    val favorites: List<TitleCard> = emptyList(),
    val lists: List<UserListSummary> = emptyList(),
    val comments: List<AccountCommentActivity> = emptyList(),
)
