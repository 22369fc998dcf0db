/*
 * Pairs a title card with its playback history, and either one defaults when absent.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CloudHistoryItem(
    val content: TitleCard = TitleCard(),
    val history: CloudHistory = CloudHistory(),
)
