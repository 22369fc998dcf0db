/*
 * Renders the audience row at an index and gives it a remembered click action that reports the
 * user's id.
 */
package com.mitato.android.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mitato.android.core.model.EngagementUserSummary

@Composable
internal fun LazyItemScope.AudienceItemContent(
    items: List<Any?>,
    index: Int,
    onUser: (Int) -> Unit,
) {
    // The cast throws if the list holds any other item type.
    val user = items[index] as EngagementUserSummary
    AudienceSheetRow(
        user = user,
        onClick = remember(user, onUser) { AudienceUserClickAction(user, onUser) },
    )
}
