/*
 * Immutable user-list draft: toggle adds or removes title cards, and canSubmit requires a valid
 * title plus 4–100 distinct positive item IDs.
 */
package com.mitato.android.core.model

data class UserListDraft(
    val title: String = "",
    val visibility: String = "public",
    val selectingItems: Boolean = false,
    val items: List<TitleCard> = emptyList(),
) {
    val titleError: String? get() {
        val t = title.trim()
        // Runs of non-letter, non-digit characters become spaces before counting, so "a-b c"
        // counts as three words.
        val words = t.replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
            .split(Regex("\\s+")).count { it.isNotBlank() }
        if (words < 3) return "نام لیست باید حداقل ۳ کلمه باشد."
        // Counts code points rather than UTF-16 units, so a surrogate pair counts once.
        if (t.codePointCount(0, t.length) > 60) return "نام لیست نمی‌تواند بیشتر از ۶۰ کاراکتر باشد."
        return null
    }
    val itemIds: List<Int> get() = items.map { it.id }.filter { it > 0 }.distinct()
    val canSubmit: Boolean get() = titleError == null && itemIds.size in MIN_ITEMS..MAX_ITEMS

    fun toggle(item: TitleCard): UserListDraft {
        // Non-positive IDs are ignored, and adding past MAX_ITEMS returns the draft unchanged.
        if (item.id <= 0) return this
        return if (items.any { it.id == item.id }) copy(items = items.filterNot { it.id == item.id })
        else if (items.size < MAX_ITEMS) copy(items = items + item) else this
    }

    companion object {
        const val MIN_ITEMS = 4
        const val MAX_ITEMS = 100
    }
}
