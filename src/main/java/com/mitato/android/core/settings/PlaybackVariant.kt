/*
 * Playback variant options, each carrying a display label and an apiValue.
 */
package com.mitato.android.core.settings

enum class PlaybackVariant(val label: String, val apiValue: String) {
    DUB("دوبله", "dub"),
    SUB("زیرنویس", "sub"),
}
