package com.mitato.android.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.mitato.android.ui.components.UserListPosterGridRow

/**
 * Composable body for each index, drawing that row's posters with the shared title and info
 * callbacks.
 */
class PublicUserListRowContent(
  private val items: List<List<PublicUserListPosterRef>>,
  private val onTitle: (PublicUserListPosterRef) -> Unit,
  private val onInfo: (PublicUserListPosterRef) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The index must be within items.
    UserListPosterGridRow(
      posters = items[index],
      onTitle = onTitle,
      onInfo = onInfo,
    )
  }
}
