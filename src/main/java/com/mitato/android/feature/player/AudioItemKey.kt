/*
 * Turns a per-option key function into a key lookup by list index.
 */
package com.mitato.android.feature.player

internal class AudioItemKey(
    private val key: (TrackOption) -> Any,
    private val items: List<TrackOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
