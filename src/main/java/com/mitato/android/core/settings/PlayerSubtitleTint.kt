/*
 * Opaque subtitle text colours as ARGB ints; the two built with Color.rgb also get full alpha.
 */
package com.mitato.android.core.settings

import android.graphics.Color

enum class PlayerSubtitleTint(val label: String, val argb: Int) {
    WHITE("سفید", 0xFFFFFFFF.toInt()),
    YELLOW("زرد", 0xFFFFFF00.toInt()),
    CYAN("فیروزه‌ای", 0xFF00FFFF.toInt()),
    GREEN("سبز", Color.rgb(80, 220, 110)),
    MAGENTA("صورتی", 0xFFFF00FF.toInt()),
    RED("قرمز", Color.rgb(255, 72, 72)),
}
