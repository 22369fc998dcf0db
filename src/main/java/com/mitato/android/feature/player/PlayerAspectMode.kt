/*
 * Video scaling modes, each carrying its user-facing menu label.
 */
package com.mitato.android.feature.player

internal enum class PlayerAspectMode(val label: String) {
    FIT("اندازه اصلی"),
    ZOOM("پر کردن صفحه"),
    STRETCH("کشیده"),
}
