/*
 * Maps a notification destination to an app navigation target, letting a recognised native target
 * type win over the plain destination type, and falling back to an empty AppMoreTarget when
 * nothing matches.
 */
package com.mitato.android.core.notifications

import com.mitato.android.core.model.AppMoreTarget
import com.mitato.android.core.model.NotificationDestination

fun NotificationDestination.toAppMoreTarget(): AppMoreTarget = when {
    // A positive commentId forces openComments on; a user_list without a positive listId yields an
    // empty target.
    nativeTarget.type == "user_list" && nativeTarget.listId > 0 -> AppMoreTarget(
        type = "user_list",
        listId = nativeTarget.listId,
        commentId = nativeTarget.commentId,
        openComments = nativeTarget.openComments || nativeTarget.commentId > 0
    )
    nativeTarget.type == "user_list" -> AppMoreTarget()
    nativeTarget.type == "title" -> AppMoreTarget(
        type = "title",
        titleId = nativeTarget.titleId?.takeIf { it > 0 } ?: titleId
    )
    nativeTarget.type == "screen" -> AppMoreTarget(
        type = "screen",
        screen = nativeTarget.screen.ifBlank { "home" }
    )
    nativeTarget.type == "taxonomy" -> AppMoreTarget(
        type = "taxonomy",
        taxonomy = nativeTarget.taxonomy,
        termId = nativeTarget.termId,
        title = nativeTarget.title
    )
    // Both url kinds become type "url", and a blank native url falls back to the destination url.
    nativeTarget.type == "external_url" || nativeTarget.type == "internal_url" -> AppMoreTarget(
        type = "url",
        url = nativeTarget.url.ifBlank { url }
    )
    type == "title" -> AppMoreTarget(type = "title", titleId = titleId)
    type == "url" -> AppMoreTarget(type = "url", url = url)
    else -> AppMoreTarget()
}
