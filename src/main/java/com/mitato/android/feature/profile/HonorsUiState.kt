/*
 * Defaults to loading with empty data and no error, so the first frame shows progress.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.HonorsPayload

data class HonorsUiState(
    val loading: Boolean = true,
    val data: HonorsPayload = HonorsPayload(),
    val error: String? = null,
)
