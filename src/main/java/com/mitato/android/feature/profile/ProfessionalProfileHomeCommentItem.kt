package com.mitato.android.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mitato.android.core.model.AccountCommentActivity

/** Item content showing one comment card in [ProfessionalProfileHome]. */
internal fun professionalProfileHomeCommentItem(
    items: List<AccountCommentActivity>,
    onComment: (AccountCommentActivity) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { innerIndex ->
    val comment = items[innerIndex]
    CommentActivityCard(comment) { onComment(comment) }
}
