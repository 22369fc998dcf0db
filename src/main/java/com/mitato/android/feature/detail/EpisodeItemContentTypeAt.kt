/*
 * Turns a per-episode content-type function into an index-based one by reading items[index] first.
 */
package com.mitato.android.feature.detail

import com.mitato.android.core.model.EpisodeItem

internal class EpisodeItemContentTypeAt(
    private val contentType: (EpisodeItem) -> Any?,
    private val items: List<EpisodeItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
