/*
 * Immutable state for one app screen, pairing an optional payload or error text with the user's
 * progress, saved titles and viewed story ids.
 */
package com.mitato.android.feature.home

import com.mitato.android.core.model.AppScreenPayload
import com.mitato.android.core.model.TitleCard
import com.mitato.android.core.progress.ProgressRecord

/**
 * The defaults describe the state before anything arrives: loading is true, with no data, no error
 * and empty lists.
 */
data class AppScreenUiState(
    val key: String = "",
    val loading: Boolean = true,
    val data: AppScreenPayload? = null,
    val progress: List<ProgressRecord> = emptyList(),
    val savedTitles: List<TitleCard> = emptyList(),
    val viewedStoryIds: Set<Int> = emptySet(),
    val error: String? = null,
)
