package com.mitato.android.feature.profile

// Maps an item index to the content type of the item at that index.
class UserListDetailSearchContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; a null content type is returned as is.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
