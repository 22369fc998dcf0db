/*
 * Maps a list index to the key that the key function gives the continue-watching item there.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.CloudProgressItem

internal class ContinueWatchingKeys(
    private val key: (CloudProgressItem) -> Any,
    private val items: List<CloudProgressItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
