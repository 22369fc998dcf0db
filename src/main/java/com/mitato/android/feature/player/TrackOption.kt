package com.mitato.android.feature.player

import androidx.media3.common.TrackGroup

/**
 * The group and index pair identifies one track within that group.
 */
internal data class TrackOption(
    val type: Int,
    val group: TrackGroup,
    val index: Int,
    val label: String,
    val language: String = "",
    val height: Int = 0,
    val selected: Boolean = false,
)
