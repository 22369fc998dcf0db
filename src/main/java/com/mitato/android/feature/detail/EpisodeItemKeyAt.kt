/*
 * Turns a per-episode key function into an index-based one by reading the episode at that index.
 */
package com.mitato.android.feature.detail

import com.mitato.android.core.model.EpisodeItem

internal class EpisodeItemKeyAt(
    private val key: (EpisodeItem) -> Any,
    private val items: List<EpisodeItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
