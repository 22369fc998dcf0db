package com.mitato.android.feature.profile

private class PublicUserListSubmitCommentAction(
  private val receiver: PublicUserListViewModel,
) : (String, Int) -> Unit {
  override fun invoke(
    message: String,
    parentCommentId: Int,
  ) {
    // Message first, then parent comment id, both passed through unchanged.
    receiver.submitComment(message, parentCommentId)
  }
}
