package com.mitato.android.feature.home

/**
 * Returns null for every item, so no item gets a custom key.
 */
internal val QuickNoItemKey = { _: Any? -> null }
