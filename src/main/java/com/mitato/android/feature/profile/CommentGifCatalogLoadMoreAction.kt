/*
 * Adapts a CommentGifCatalog to a no-argument callback that asks it to load more.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.data.CommentGifCatalog

private class CommentGifCatalogLoadMoreAction(
  private val receiver: CommentGifCatalog,
) : () -> Unit {
  override fun invoke() {
    receiver.loadMore()
  }
}
