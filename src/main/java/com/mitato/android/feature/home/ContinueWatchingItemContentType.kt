/*
 * Maps a list index to the content type that the wrapped function gives the progress record at
 * that index.
 */
package com.mitato.android.feature.home

import com.mitato.android.core.progress.ProgressRecord

class ContinueWatchingItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ProgressRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
