/*
 * Returns the wrapped function's key for the progress record at a given list index.
 */
package com.mitato.android.feature.home

import com.mitato.android.core.progress.ProgressRecord

class ContinueWatchingItemKey(
    private val key: (Any?) -> Any,
    private val items: List<ProgressRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
