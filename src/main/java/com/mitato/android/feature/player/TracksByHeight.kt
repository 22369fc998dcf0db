/*
 * Sorts track options by height descending, so 1080 precedes 720.
 */
package com.mitato.android.feature.player

internal class TracksByHeight : Comparator<TrackOption> {
    override fun compare(first: TrackOption, second: TrackOption): Int = compareValues(second.height, first.height)
}
