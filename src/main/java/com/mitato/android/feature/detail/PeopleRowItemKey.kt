/*
 * Turns a per-chip key function into the index-based key lambda a lazy list takes.
 */
package com.mitato.android.feature.detail

class PeopleRowItemKey(
    private val key: (PersonChip) -> Any,
    private val items: List<PersonChip>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
