package com.mitato.android.feature.profile

import com.mitato.android.core.model.TitleCard

/** Resolves the key of the row at the given index. */
class PublicUserListKeyLookup(
  private val key: (row: List<TitleCard>) -> Any,
  private val items: List<List<TitleCard>>,
) : (Int) -> Any {
  /**
   * The key function sees the whole row of posters; an index outside items throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
