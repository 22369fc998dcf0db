/*
 * Calls onCommentsVisible only when comments are null and not loading. A loaded or in-flight
 * payload makes the call a no-op.
 */
package com.mitato.android.feature.detail

import com.mitato.android.core.model.CommentsPayload

internal suspend fun notifyCommentsVisible(
    comments: CommentsPayload?,
    commentsLoading: Boolean,
    onCommentsVisible: () -> Unit,
) {
    if (comments == null && !commentsLoading) {
        onCommentsVisible()
    }
}
