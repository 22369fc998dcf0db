/*
 * Pairs a person reference with a role string.
 */
package com.mitato.android.feature.detail

import com.mitato.android.core.model.PersonRef

data class PersonChip(
    val person: PersonRef,
    val role: String
)
