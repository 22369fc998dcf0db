/*
 * Describes where a notification leads within the app, as a serializable target whose snake_case
 * JSON keys map onto camelCase properties.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes.
 */
@Serializable
data class NotificationNativeTarget(
    @SerialName("list_id") val listId: Int = 0,
    @SerialName("comment_id") val commentId: Int = 0,
    @SerialName("open_comments") val openComments: Boolean = false,
    val type: String = "none",
    @SerialName("title_id") val titleId: Int = 0,
    val screen: String = "",
    val taxonomy: String = "",
    @SerialName("term_id") val termId: Int = 0,
    val title: String = "",
    val url: String = "",
)
