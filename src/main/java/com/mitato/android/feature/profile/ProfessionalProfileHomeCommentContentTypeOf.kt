package com.mitato.android.feature.profile

/** Maps an index to the content type of the comment at that index. */
internal class ProfessionalProfileHomeCommentContentTypeOf<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException for an itemIndex outside 0 until items.size.
     */
    override fun invoke(itemIndex: Int): Any? = contentType(items[itemIndex])
}
