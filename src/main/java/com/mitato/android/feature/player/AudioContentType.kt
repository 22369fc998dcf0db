/*
 * Adapts a per-option content-type function into a lookup by position in items.
 */
package com.mitato.android.feature.player

internal class AudioContentType(
    private val contentType: (TrackOption) -> Any?,
    private val items: List<TrackOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
