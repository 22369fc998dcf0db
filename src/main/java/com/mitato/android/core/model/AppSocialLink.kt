/*
 * Serializable link record; any field absent from decoded input becomes an empty string.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AppSocialLink(
    val id: String = "",
    val label: String = "",
    val url: String = "",
)
