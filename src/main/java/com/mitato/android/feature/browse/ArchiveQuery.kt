/*
 * Describes which archive list to load; key joins every field into one string that identifies the
 * query.
 */
package com.mitato.android.feature.browse

data class ArchiveQuery(
    val title: String = "",
    val contentType: String = "",
    val taxonomy: String = "",
    val termId: Int = 0,
    val hexListId: Int = 0
) {
    val key: String
        get() = "$contentType|$taxonomy|$termId|$hexListId|$title"
}
