package com.mitato.android.feature.profile

// Maps an item index to the key of the item at that index.
class UserListDetailRowKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
