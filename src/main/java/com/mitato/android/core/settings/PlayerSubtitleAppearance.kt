/*
 * Groups subtitle size, tint and backdrop; the defaults match the fallbacks preferences use when
 * nothing is stored.
 */
package com.mitato.android.core.settings

data class PlayerSubtitleAppearance(
    val size: PlayerSubtitleSize = PlayerSubtitleSize.MEDIUM,
    val tint: PlayerSubtitleTint = PlayerSubtitleTint.WHITE,
    val backdrop: PlayerSubtitleBackdrop = PlayerSubtitleBackdrop.SHADOW,
)
