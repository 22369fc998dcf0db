/*
 * Exposes the view model's loadMoreComments as a no-argument callback.
 */
package com.mitato.android.feature.profile

private class PublicUserListLoadMoreCommentsAction(
  private val receiver: PublicUserListViewModel,
) : () -> Unit {
  override fun invoke() {
    receiver.loadMoreComments()
  }
}
