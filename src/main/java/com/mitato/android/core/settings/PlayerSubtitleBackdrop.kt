/*
 * Subtitle backdrop options, each an ARGB background colour with alpha in the top byte, plus a
 * shadow flag that only SHADOW sets.
 */
package com.mitato.android.core.settings

enum class PlayerSubtitleBackdrop(
    val label: String,
    val backgroundArgb: Int,
    val shadow: Boolean = false,
) {
    NONE("بدون پس‌زمینه", 0x00000000),
    SHADOW("سایه", 0x00000000, shadow = true),
    BLACK_25("مشکی ۲۵٪", 0x40000000),
    BLACK_50("مشکی ۵۰٪", 0x80000000.toInt()),
    BLACK_75("مشکی ۷۵٪", 0xBF000000.toInt()),
    BLACK("مشکی", 0xE6000000.toInt()),
}
