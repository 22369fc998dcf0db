/*
 * Exposes the view model's castVote as an (Int) callback, passing the value unchanged.
 */
package com.mitato.android.feature.profile

private class PublicUserListCastVoteAction(
  private val receiver: PublicUserListViewModel,
) : (Int) -> Unit {
  override fun invoke(value: Int) {
    receiver.castVote(value)
  }
}
