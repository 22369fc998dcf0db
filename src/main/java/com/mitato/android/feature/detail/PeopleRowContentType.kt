/*
 * Turns a per-chip content-type function into the index-based lambda a lazy list takes, reading
 * items[index].
 */
package com.mitato.android.feature.detail

class PeopleRowContentType(
    private val contentType: (PersonChip) -> Any?,
    private val items: List<PersonChip>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
