/*
 * Carries a post's favorite state, user count and user summaries as decoded by
 * kotlinx.serialization, with snake_case JSON keys mapped through SerialName.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode; only changed, revision and replacement
 * use null, letting callers tell a missing value from false or zero.
 */
@Serializable
data class FavoriteResult(
    val changed: Boolean? = null,
    val revision: Long? = null,
    val replacement: TitleCard? = null,
    @SerialName("replacement_checked") val replacementChecked: Boolean = false,
    @SerialName("post_id") val postId: Int = 0,
    val favorite: Boolean = false,
    @SerialName("favorite_user_count") val favoriteUserCount: Int = 0,
    @SerialName("favorite_users") val favoriteUsers: List<EngagementUserSummary> = emptyList(),
)
