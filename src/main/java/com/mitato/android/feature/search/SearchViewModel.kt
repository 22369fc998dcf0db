package com.mitato.android.feature.search

import com.mitato.android.core.model.SearchFilterOption

private const val RECENTS_SEPARATOR = "\u001F"

internal val DEFAULT_SEARCH_FILTERS = listOf(
    SearchFilterOption("all", "همه"),
    SearchFilterOption("movie", "فیلم"),
    SearchFilterOption("series", "سریال"),
    SearchFilterOption("collections", "کالکشن"),
    SearchFilterOption("people", "بازیگر"),
    SearchFilterOption("terms", "ژانر"),
)

/**
 * Default filter ids; the linked set keeps declared order, "all" first.
 */
internal val ALLOWED_SEARCH_TYPES = DEFAULT_SEARCH_FILTERS.mapTo(linkedSetOf()) { it.id }
