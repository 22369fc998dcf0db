/*
 * Holds a notification launch as flat fields with defaults and turns them into an AppMoreTarget by
 * regrouping them into a NotificationDestination with a nested NotificationNativeTarget, then
 * reusing that destination's mapping.
 */
package com.mitato.android.core.notifications

import com.mitato.android.core.model.AppMoreTarget
import com.mitato.android.core.model.NotificationDestination
import com.mitato.android.core.model.NotificationNativeTarget

/**
 * With every default left in place, type is "none" and the native type is blank, so no mapping
 * case matches and an empty AppMoreTarget results.
 */
data class NotificationLaunch(
    val notificationId: Int = 0,
    val tab: String = "personal",
    val destinationType: String = "none",
    val destinationPostId: Int = 0,
    val destinationUrl: String = "",
    val nativeListId: Int = 0,
    val nativeCommentId: Int = 0,
    val nativeOpenComments: Boolean = false,
    val nativeType: String = "",
    val nativeTitleId: Int = 0,
    val nativeScreen: String = "",
    val nativeTaxonomy: String = "",
    val nativeTermId: Int = 0,
    val nativeTitle: String = "",
    val nativeUrl: String = ""
) {
    /**
     * destinationPostId becomes the destination titleId, used when nativeTitleId is not positive.
     */
    fun toAppMoreTarget(): AppMoreTarget = NotificationDestination(
        type = destinationType,
        titleId = destinationPostId,
        url = destinationUrl,
        nativeTarget = NotificationNativeTarget(
            listId = nativeListId,
            commentId = nativeCommentId,
            openComments = nativeOpenComments,
            type = nativeType,
            titleId = nativeTitleId,
            screen = nativeScreen,
            taxonomy = nativeTaxonomy,
            termId = nativeTermId,
            title = nativeTitle,
            url = nativeUrl
        )
    ).toAppMoreTarget()
}
