/*
 * Gives every GIF the same null content type, though reading items[index] still throws when the
 * index is out of range.
 */
package com.mitato.android.ui.components

import com.mitato.android.core.model.CommentGif

private class GifItemContentType(
    private val items: List<CommentGif>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
