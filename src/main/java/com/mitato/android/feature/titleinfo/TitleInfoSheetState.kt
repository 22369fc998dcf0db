/*
 * Immutable sheet state, with titleId defaulting to 0 and no detail or error.
 */
package com.mitato.android.feature.titleinfo

import com.mitato.android.core.model.TitleDetail

data class TitleInfoSheetState(
    val titleId: Int = 0,
    val loading: Boolean = false,
    val detail: TitleDetail? = null,
    val error: String? = null,
)
