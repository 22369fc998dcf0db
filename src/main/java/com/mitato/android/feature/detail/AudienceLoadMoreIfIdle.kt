/*
 * Calls onLoadMore only when no load-more is already in progress.
 */
package com.mitato.android.feature.detail

internal suspend fun audienceLoadMoreIfIdle(
    loadingMore: Boolean,
    onLoadMore: () -> Unit,
) {
    if (!loadingMore) {
        onLoadMore()
    }
}
