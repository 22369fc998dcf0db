/*
 * Plain serializable data that describes a target by kind, screen, ids, url, title and content
 * type, with every value optional.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to it: a payload without type gives
 * "none", screen "home" and ids 0. SerialName maps the snake_case keys.
 */
@Serializable
data class AppMoreTarget(
    @SerialName("archive_kind") val archiveKind: String = "",
    @SerialName("list_id") val listId: Int = 0,
    @SerialName("comment_id") val commentId: Int = 0,
    @SerialName("open_comments") val openComments: Boolean = false,
    val type: String = "none",
    val screen: String = "home",
    val taxonomy: String = "",
    @SerialName("term_id") val termId: Int = 0,
    @SerialName("hex_list_id") val hexListId: Int = 0,
    @SerialName("title_id") val titleId: Int = 0,
    val url: String = "",
    val title: String = "",
    @SerialName("content_type") val contentType: String = "all",
)
