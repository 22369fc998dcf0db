/*
 * Exposes the view model's refresh as a no-argument callback.
 */
package com.mitato.android.feature.profile

private class PublicUserListRefreshAction(
  private val receiver: PublicUserListViewModel,
) : () -> Unit {
  override fun invoke() {
    receiver.refresh()
  }
}
