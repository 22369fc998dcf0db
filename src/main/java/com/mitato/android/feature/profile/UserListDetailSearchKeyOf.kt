package com.mitato.android.feature.profile

// Maps an item index to the key of the item at that index.
class UserListDetailSearchKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Fails with IndexOutOfBoundsException for an index not in items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
