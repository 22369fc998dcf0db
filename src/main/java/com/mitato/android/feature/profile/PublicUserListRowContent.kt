/*
 * Builds lazy-list item content that draws the row of TitleCards at each index and passes the same
 * onTitle and onInfo callbacks to every row.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mitato.android.core.model.TitleCard
import com.mitato.android.ui.components.UserListPosterGridRow

fun publicUserListRowContent(
  items: List<List<TitleCard>>,
  onTitle: (Int) -> Unit,
  onInfo: (Int) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    UserListPosterGridRow(
      row = items[index],
      onTitle = onTitle,
      onInfo = onInfo,
    )
}
