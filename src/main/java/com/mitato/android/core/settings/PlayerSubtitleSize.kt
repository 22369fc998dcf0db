/*
 * Subtitle size options, each pairing a fraction with a percentage, where MEDIUM is 100.
 */
package com.mitato.android.core.settings

enum class PlayerSubtitleSize(
    val label: String,
    val fraction: Float,
    val percent: Int,
) {
    EXTRA_SMALL("خیلی کوچک", 0.038f, 75),
    SMALL("کوچک", 0.044f, 85),
    MEDIUM("متوسط", 0.052f, 100),
    LARGE("بزرگ", 0.062f, 120),
    EXTRA_LARGE("خیلی بزرگ", 0.072f, 140),
}
