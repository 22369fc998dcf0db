/*
 * Serializable download listing whose missing JSON keys decode to type "movie" and empty season
 * and item lists.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DownloadsPayload(
    val type: String = "movie",
    val seasons: List<Int> = emptyList(),
    val items: List<DownloadItem> = emptyList(),
)
