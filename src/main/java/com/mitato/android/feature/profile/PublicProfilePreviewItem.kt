/*
 * Casts the entry at the given index to a comment activity and shows it as a card whose click
 * passes that activity to onComment.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mitato.android.core.model.AccountCommentActivity

/** Renders the comment activity card for one lazy list item. */
class PublicProfilePreviewItem(
    private val items: List<Any?>,
    private val onComment: (AccountCommentActivity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val activity = items[index] as AccountCommentActivity
        // Keyed on both values, so the click object is reused until either one changes.
        val onClick = remember(onComment, activity) { PublicProfilePreviewCommentClick(onComment, activity) }
        CommentActivityCard(comment = activity, onClick = onClick)
    }
}
