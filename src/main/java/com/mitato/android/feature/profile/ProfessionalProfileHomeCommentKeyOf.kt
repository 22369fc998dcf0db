package com.mitato.android.feature.profile

/** Maps an index to the key of the comment at that index. */
internal class ProfessionalProfileHomeCommentKeyOf<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException outside items; keys must be distinct across comments.
     */
    override fun invoke(itemIndex: Int): Any = key(items[itemIndex])
}
