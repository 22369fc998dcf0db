/*
 * Turns a per-item content-type function into a lookup by index over the item list.
 */
package com.mitato.android.feature.profile

class AvatarPickerItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
