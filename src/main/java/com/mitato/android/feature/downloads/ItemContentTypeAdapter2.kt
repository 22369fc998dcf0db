package com.mitato.android.feature.downloads

private class ItemContentTypeAdapter2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Turns a per-item content type into a per-index one; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
