/*
 * Three rising Int duration constants plus a Long hero auto-advance interval.
 */
package com.mitato.android.ui.theme

object HexMotion {
    const val Fast = 160
    const val Standard = 260
    const val Slow = 420
    const val HeroAutoAdvanceMs = 6_500L
}
