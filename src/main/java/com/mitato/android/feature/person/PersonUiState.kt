/*
 * Immutable state of the person screen, starting as loading with no data or error.
 */
package com.mitato.android.feature.person

import com.mitato.android.core.model.PersonPayload

data class PersonUiState(
    val loading: Boolean = true,
    val data: PersonPayload? = null,
    val error: String? = null,
)
