/*
 * Maps a list index to the key of the season stored there.
 */
package com.mitato.android.feature.detail

internal class SeasonItemKeyAt(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
