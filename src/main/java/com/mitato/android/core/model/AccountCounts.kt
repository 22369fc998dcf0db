/*
 * Per-account totals that can be serialized. Any field missing from the input defaults to zero,
 * and continueWatching is read from the continue_watching key.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountCounts(
    val favorites: Int = 0,
    @SerialName("continue_watching")
    val continueWatching: Int = 0,
    val history: Int = 0,
    val devices: Int = 0,
    val comments: Int = 0,
    val likes: Int = 0,
    val lists: Int = 0,
)
