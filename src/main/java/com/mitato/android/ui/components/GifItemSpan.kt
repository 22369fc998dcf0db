/*
 * Turns a per-GIF span function into the index-based form that a staggered grid takes, by applying
 * span to items[index]. An index outside items throws.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.mitato.android.core.model.CommentGif

private class GifItemSpan(
    private val span: (CommentGif) -> StaggeredGridItemSpan,
    private val items: List<CommentGif>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
