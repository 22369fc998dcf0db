package com.mitato.android.core.model

import kotlinx.serialization.Serializable

/** Per-category works totals for a person. */
@Serializable
data class PersonCounts(
    val all: Int = 0,
    val movies: Int = 0,
    val series: Int = 0,
)
