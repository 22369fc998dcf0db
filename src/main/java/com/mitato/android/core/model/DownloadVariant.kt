/*
 * Serializable description of one download option and its media sources.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys; subtitle_mode falls back to
 * "none".
 */
@Serializable
data class DownloadVariant(
    val id: String = "",
    val label: String = "",
    @SerialName("subtitle_mode") val subtitleMode: String = "none",
    val sources: List<MediaSource> = emptyList(),
)
