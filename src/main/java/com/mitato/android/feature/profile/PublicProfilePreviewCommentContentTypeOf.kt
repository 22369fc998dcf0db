package com.mitato.android.feature.profile

// Maps an item index to the content type of the item at that index.
class PublicProfilePreviewCommentContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws; a null content type passes through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
