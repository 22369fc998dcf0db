/*
 * Picks a playback height: the tallest offered at or under the target, else the shortest; P720
 * with [1080, 480] gives 480, and AUTO gives null.
 */
package com.mitato.android.core.settings

enum class PlaybackQuality(val label: String, val height: Int) {
    AUTO("خودکار", 0),
    P1080("1080p", 1080),
    P720("720p", 720),
    P480("480p", 480);

    fun preferredHeight(available: List<Int>): Int? {
        val heights = available.filter { it > 0 }.distinct()
        if (height == 0) return null
        return heights.filter { it <= height }.maxOrNull() ?: heights.minOrNull()
    }
}
