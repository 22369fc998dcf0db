package com.mitato.android.feature.profile

import kotlinx.coroutines.flow.FlowCollector

/** Requests more items once the grid shows one of its last six items. */
internal class ProfileGridLoadMoreCollector(
  private val count: Int,
  private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    // With count 20, index 14 and up triggers; under six items, every index does.
    if (value >= (count - 6).coerceAtLeast(0)) onLoadMore()
  }
}
