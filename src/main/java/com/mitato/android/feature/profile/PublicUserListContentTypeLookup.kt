package com.mitato.android.feature.profile

/**
 * Maps a row index to its content type, reading the row from items.
 */
class PublicUserListContentTypeLookup(
  private val contentType: (row: List<PublicUserListPosterRef>) -> Any?,
  private val items: List<List<PublicUserListPosterRef>>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
