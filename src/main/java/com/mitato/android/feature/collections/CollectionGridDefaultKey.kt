/*
 * Key function that returns null for every item, whatever its value.
 */
package com.mitato.android.feature.collections

private data object CollectionGridDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
