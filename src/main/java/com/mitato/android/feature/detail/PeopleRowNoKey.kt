package com.mitato.android.feature.detail

/**
 * Key function giving every item a null key, whatever its type.
 */
object PeopleRowNoKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
