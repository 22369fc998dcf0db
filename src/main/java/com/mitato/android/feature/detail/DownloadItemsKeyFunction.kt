/*
 * Maps a list index to the key of the item there.
 */
package com.mitato.android.feature.detail

internal class DownloadItemsKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
