/*
 * Maps a list index to the content type that contentType gives the continue-watching item at that
 * index.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.CloudProgressItem

internal class ContinueWatchingContentTypes(
    private val contentType: (CloudProgressItem) -> Any?,
    private val items: List<CloudProgressItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
