package com.mitato.android.feature.home

/**
 * Returns null for every item, so all items share one content type.
 */
internal val QuickNoContentType = { _: Any? -> null }
