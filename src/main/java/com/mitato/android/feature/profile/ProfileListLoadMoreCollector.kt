package com.mitato.android.feature.profile

import kotlinx.coroutines.flow.FlowCollector

/** Requests more items once the list shows one of its last four items. */
internal class ProfileListLoadMoreCollector(
  private val count: Int,
  private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    // With count 10, index 6 and up triggers; under four items, every index does.
    if (value >= (count - 4).coerceAtLeast(0)) onLoadMore()
  }
}
