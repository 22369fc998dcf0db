/*
 * Serializable player settings; absent quality, audio or subtitles keys decode as "none".
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayerControls(
    val quality: String = "none",
    val audio: String = "none",
    val subtitles: String = "none"
)
