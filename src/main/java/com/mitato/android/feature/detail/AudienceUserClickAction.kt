/*
 * Click action that forwards the user's id to onUser, and ignores users whose id is zero or
 * negative.
 */
package com.mitato.android.feature.detail

import com.mitato.android.core.model.EngagementUserSummary

internal class AudienceUserClickAction(
    private val user: EngagementUserSummary,
    private val onUser: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (user.id > 0) {
            onUser(user.id)
        }
    }
}
