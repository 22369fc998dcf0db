package com.mitato.android.feature.profile

// Maps an item index to the content type of the item at that index.
class UserListDetailRowContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Out-of-range index throws; contentType may return null, which is passed on.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
