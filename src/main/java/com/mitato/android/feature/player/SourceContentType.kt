/*
 * Maps a list index to the content type the supplied function gives for that media source.
 */
package com.mitato.android.feature.player

import com.mitato.android.core.model.MediaSource

internal class SourceContentType(
    private val contentType: (MediaSource) -> Any?,
    private val items: List<MediaSource>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
