/*
 * Maps a list index to the key the wrapped function derives for that item.
 */
package com.mitato.android.feature.profile

class AvatarPickerItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
