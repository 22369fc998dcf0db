/*
 * Orders sources tallest first by swapping compareValues arguments, so 1080 sorts before 720.
 */
package com.mitato.android.feature.player

import com.mitato.android.core.model.MediaSource

internal class SourcesByHeight : Comparator<MediaSource> {
    override fun compare(first: MediaSource, second: MediaSource): Int = compareValues(second.height, first.height)
}
