package com.mitato.android.feature.profile

import com.mitato.android.core.model.AccountCommentActivity

/** Click action for a comment card in [ProfessionalProfileHome]. */
internal class ProfessionalProfileHomeCommentClick(
    private val onComment: (AccountCommentActivity) -> Unit,
    private val comment: AccountCommentActivity,
) : () -> Unit {
    /**
     * Reports the comment captured when this was built, not one looked up at click time.
     */
    override fun invoke() {
        onComment(comment)
    }
}
