/*
 * Groups media sources under one label and one variant.
 */
package com.mitato.android.feature.detail

import com.mitato.android.core.model.MediaSource

data class DownloadGroup(
    val label: String,
    val variant: String,
    val sources: List<MediaSource>
)
