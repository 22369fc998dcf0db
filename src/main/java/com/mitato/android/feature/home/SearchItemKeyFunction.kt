/*
 * Maps a list index to the key computed for that search result.
 */
package com.mitato.android.feature.home

private class SearchItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
