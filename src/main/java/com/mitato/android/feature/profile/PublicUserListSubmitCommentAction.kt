package com.mitato.android.feature.profile

private class PublicUserListSubmitCommentAction(
  private val receiver: PublicUserListViewModel,
) : (String, Int) -> Unit {
  override fun invoke(
    message: String,
    gifId: Int,
  ) {
    // Message first, then the attached GIF id (0 for none), both passed through unchanged.
    receiver.submitComment(message, gifId)
  }
}
