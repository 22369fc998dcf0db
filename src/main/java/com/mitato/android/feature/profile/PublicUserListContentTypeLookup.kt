/*
 * Maps a row index to its content type by applying contentType to the row of items at that index,
 * so an index outside items throws.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.TitleCard

class PublicUserListContentTypeLookup(
  private val contentType: (row: List<TitleCard>) -> Any?,
  private val items: List<List<TitleCard>>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
