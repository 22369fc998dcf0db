/*
 * Turns a tap on a search result into either a person callback or a navigation target built from
 * the item's fields. An item without a positive id, a taxonomy or a url, as its kind needs, does
 * nothing.
 */
package com.mitato.android.feature.home

import com.mitato.android.core.model.AppMoreTarget
import com.mitato.android.core.model.SearchItem

// Routes a tapped search result by its kind; unknown kinds fall back to the item's url.
internal class SearchItemClick(
    private val item: SearchItem,
    private val onPerson: (Int) -> Unit,
    private val onNavigateTarget: (AppMoreTarget) -> Unit,
) : () -> Unit {
    override fun invoke() {
        when (item.kind) {
            "person" -> if (item.id > 0) onPerson(item.id)
            "taxonomy" -> if (item.id > 0 && item.taxonomy.isNotBlank()) {
                // A target supplied by the item wins. Otherwise one is built, with the content
                // type taken from the taxonomy: "genre-series" gives "series" and any unlisted
                // taxonomy gives "all".
                val target = item.target ?: AppMoreTarget(
                    type = "taxonomy",
                    taxonomy = item.taxonomy,
                    termId = item.id,
                    title = item.title,
                    contentType = when (item.taxonomy) {
                        "genre-movies" -> "movie"
                        "genre-series" -> "series"
                        else -> "all"
                    },
                )
                onNavigateTarget(target)
            }
            "hex_list" -> if (item.id > 0) onNavigateTarget(
                AppMoreTarget(type = "hex_list", hexListId = item.id, title = item.title),
            )
            else -> if (item.url.isNotBlank()) onNavigateTarget(AppMoreTarget(type = "url", url = item.url, title = item.title))
        }
    }
}
