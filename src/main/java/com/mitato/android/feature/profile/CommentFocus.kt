/*
 * Gives a comment's position in a flat order where each top-level comment is followed by its
 * replies, or -1 if the id is absent.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.CommentsPayload

internal fun CommentsPayload.commentIndex(commentId: Int): Int {
    var index = 0
    items.forEach { comment ->
        if (comment.id == commentId) return index
        index += 1
        // Example: if comment 7 has replies 8 and 9 and is followed by comment 12, the indexes are
        // 7→0, 8→1, 9→2 and 12→3.
        comment.replies.forEach { reply ->
            if (reply.id == commentId) return index
            index += 1
        }
    }
    return -1
}
