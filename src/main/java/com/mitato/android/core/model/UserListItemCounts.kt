/*
 * Per-kind item tallies for a list; missing fields deserialize as zero.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UserListItemCounts(
    val all: Int = 0,
    val movies: Int = 0,
    val series: Int = 0,
)
