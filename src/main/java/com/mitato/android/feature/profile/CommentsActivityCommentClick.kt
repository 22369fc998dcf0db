/*
 * Binds one comment activity to a callback, turning it into a no-argument click handler that
 * passes that comment on.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.AccountCommentActivity

internal class CommentsActivityCommentClick(
    private val onComment: (AccountCommentActivity) -> Unit,
    private val comment: AccountCommentActivity,
) : () -> Unit {
    override fun invoke() = onComment(comment)
}
