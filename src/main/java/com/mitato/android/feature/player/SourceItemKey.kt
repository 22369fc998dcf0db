/*
 * Adapts a key function over media sources into a key lookup by list index.
 */
package com.mitato.android.feature.player

import com.mitato.android.core.model.MediaSource

internal class SourceItemKey(
    private val key: (MediaSource) -> Any,
    private val items: List<MediaSource>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
