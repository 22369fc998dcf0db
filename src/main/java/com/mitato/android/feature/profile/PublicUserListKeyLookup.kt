package com.mitato.android.feature.profile

/** Resolves the key of the row at the given index. */
class PublicUserListKeyLookup(
  private val key: (row: List<PublicUserListPosterRef>) -> Any,
  private val items: List<List<PublicUserListPosterRef>>,
) : (Int) -> Any {
  /**
   * The key function sees the whole row of posters; an index outside items throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
