/*
 * Serializable trailer flag and url, both given defaults when absent from input.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TrailerInfo(
    val available: Boolean = false,
    val url: String = "",
)
