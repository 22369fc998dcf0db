/*
 * Turns a per-GIF key function into an index-based one by applying key to items[index].
 */
package com.mitato.android.ui.components

import com.mitato.android.core.model.CommentGif

private class GifItemKey(
    private val key: (CommentGif) -> Any,
    private val items: List<CommentGif>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
