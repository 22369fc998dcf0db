/*
 * Serializable title-and-visibility pair; title must always be supplied, while visibility falls
 * back to "private" when omitted.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UserListUpdateRequest(
    val title: String,
    val visibility: String = "private",
)
