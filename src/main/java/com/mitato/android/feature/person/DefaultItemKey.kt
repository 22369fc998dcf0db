/*
 * Function object that ignores its argument and returns null for every item.
 */
package com.mitato.android.feature.person

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
