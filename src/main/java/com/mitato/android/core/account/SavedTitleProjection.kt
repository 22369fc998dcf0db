package com.mitato.android.core.account

import com.mitato.android.core.model.FavoriteResult
import com.mitato.android.core.model.TitleCard

// Maximum number of saved titles kept in the projected list.
internal const val MAX_SAVED_TITLES = 50

data class SavedTitleProjection(
    val items: List<TitleCard>,
    val needsRefresh: Boolean
)

fun applySavedTitleChange(items: List<TitleCard>, card: TitleCard, result: FavoriteResult): SavedTitleProjection {
    val wasSaved = items.any { it.id == card.id }
    val withoutCard = items.filter { it.id != card.id }
    var next = if (result.favorite) {
        when {
            wasSaved -> items.map { if (it.id == card.id) card else it }
            // Only when changed is explicitly false, a title not already listed is left out of a
            // full list.
            result.changed == false && items.size >= MAX_SAVED_TITLES -> items
            else -> listOf(card) + withoutCard
        }
    } else {
        withoutCard
    }
    val replacement = result.replacement
    // A removed title's replacement is appended at the end unless it is already listed.
    if (!result.favorite && wasSaved && replacement != null && next.none { it.id == replacement.id }) {
        next = next + replacement
    }
    // A removal from a full list needs a reload when no replacement was checked,
    // or when the proposed replacement was already in the list.
    val needsRefresh = !result.favorite && wasSaved && items.size >= MAX_SAVED_TITLES &&
        ((replacement == null && !result.replacementChecked) ||
            (replacement != null && withoutCard.any { it.id == replacement.id }))
    // The list is capped at 50. New favorites go first, so an overflow drops the last entry.
    return SavedTitleProjection(next.take(MAX_SAVED_TITLES), needsRefresh)
}
