package com.mitato.android.feature.downloads

private class ItemKeyAdapter2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Turns a per-item key into a per-index one; index must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
