package com.mitato.android.feature.person

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.mitato.android.core.model.TitleCard
import com.mitato.android.ui.components.UserListPosterGridRow

/**
 * Draws one grid row per item; info taps write the tapped id into the shared state.
 */
private class WorksRowItemContent(
    private val items: List<*>,
    private val onTitle: (Any?) -> Unit,
    private val infoTitleId: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Each item must be a list of TitleCard; only the List part is checked here.
        @Suppress("UNCHECKED_CAST")
        val group = items[index] as List<TitleCard>
        // Remembered per state holder so the row sees a stable info callback.
        val onInfo = remember(infoTitleId) { { id: Int -> infoTitleId.value = id } }
        UserListPosterGridRow(
            row = group,
            onTitle = onTitle,
            onInfo = onInfo,
        )
    }
}
